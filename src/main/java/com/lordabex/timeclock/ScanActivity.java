/*
 * Runs a camera scan screen that reads QR badges, decrypts each with the company's badge salt, and
 * toggles the matching user's in/out status through the app's API. handleResult is the entry
 * point: it sets the resultInProgress lock, shows the progress overlay, and sends the text to
 * barcodeIsBase64 or barcodeIsNotBase64. A failed decryption refetches company data and retries
 * once if the salt changed. The success, error and failure paths shown end in
 * startCameraIfNotPaused, directly or through the timed dismiss runnable, which re-arms a single
 * preview-frame callback and clears the lock. Shared state is the salt (read from preferences and
 * replaced by saveCompanyInfo), the scanner view (rebuilt by setupScanner) and the isPaused flag
 * set by onPause and onResume. Beside this, a handler repaints the clock every ten seconds, and a
 * watchdog recreates the activity when the camera stops reporting preview scans.
 */
package com.lordabex.timeclock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.scottyab.aescrypt.AESCrypt;
import com.lordabex.Callback;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.models.StatusNoFingerprint;
import com.lordabex.models.StatusNoFingerprintResponse;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.roundedstatusavatar.RoundedAvatarView;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;
import com.lordabex.timeclock.activities.SioActivity;
import com.lordabex.timeclock.adapters.BadgePrintDocumentAdapter;
import com.lordabex.timeclock.helpers.AdminLoginHelper;
import com.lordabex.timeclock.helpers.BeaconTransmissionHelper;
import com.lordabex.timeclock.helpers.CameraPermissionHelper;
import com.lordabex.timeclock.helpers.IntentHelper;
import com.lordabex.timeclock.limbo.CameraPermissionActivity;
import com.lordabex.timeclock.limbo.NullBadgeSaltActivity;
import com.lordabex.timeclock.models.CompanyData;
import com.lordabex.timeclock.models.LastUpdatedAtData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.apache.commons.codec.binary.Base64;

import retrofit2.Response;

/**
 * Implements ResultHandler to receive decoded barcodes, and OnPreviewWindowChangedCallback to
 * learn the preview size so the scan-here label can be lined up with it.
 */
public class ScanActivity extends SioActivity implements ZXingScannerView.ResultHandler, CameraPreview.OnPreviewWindowChangedCallback{
    ZXingScannerView mScannerView;
    /**
     * Posts cameraStatusChecker every 30 seconds while the activity is resumed; onPause removes
     * the pending post.
     */
    Handler cameraStatusHandler;

    TextView timeTV, ampmTV, dateTV, commentTV, scanhereTV, nameTV;
    /**
     * Spacer whose bottom padding is set to half the unused scanner height, which puts the
     * scan-here label at the edge of the camera preview.
     */
    View scanhereTV_padding;
    SelectedColorManager scm;
    Handler clockHandler;
    Snackbar updateAvailableSnackBar;

    View progress_overlay, success_overlay, success_content, errorView;
    ViewGroup cameraFrame;
    RoundedAvatarView avatarView;

    /**
     * Key passed to AESCrypt.decrypt. Null means no badge salt is known, which leads to the
     * generate dialog or the NullBadgeSaltActivity screen.
     */
    String salt;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * True between onPause and onResume; startCameraIfNotPaused checks it so a network callback
     * that arrives in the background leaves the camera and the scan lock alone.
     */
    boolean isPaused = false;

    /**
     * Holds -1 until onCreate reads the stored theme (default 3); onResume compares it with the
     * preference to detect a change.
     */
    int colorTheme = -1;
    /**
     * Re-read from preferences on every onResume, just before the camera is started with the
     * matching id.
     */
    int camera_facing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        cameraStatusHandler = new Handler();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation must be known before setContentView, because getLayoutFile picks the layout
        // from it; for example ROTATION_180 maps to 180, which selects activity_scan_reversed.
        int displayRotation = getScreenRotation(display.getRotation());
        setContentView(getLayoutFile(displayRotation));

        // Must follow setContentView, since the snackbar anchors to the first child of the content
        // root, which exists only once the layout is inflated.
        initSnackBar();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        // Keeps the display on while this activity is visible, so the scanner stays usable without
        // anyone touching the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        timeTV = (TextView) findViewById(R.id.time);
        ampmTV= (TextView) findViewById(R.id.ampm);
        dateTV= (TextView) findViewById(R.id.date);
        scanhereTV = (TextView) findViewById(R.id.scanhere);
        scanhereTV_padding = findViewById(R.id.pad_me);
        cameraFrame = findViewById(R.id.content_frame);
        progress_overlay = findViewById(R.id.progress_overlay);
        success_overlay = findViewById(R.id.success_overlay);
        success_content = findViewById(R.id.success_content);
        nameTV = findViewById(R.id.name);
        commentTV =findViewById(R.id.comment);
        errorView = findViewById(R.id.error);
        avatarView= findViewById(R.id.avatar);
        avatarView.setTransparentIfOut(false);

        // Needs the TextViews found above; it posts the first clock tick with zero delay.
        setUpClock();
        colorTheme = preferences.getInt("colorTheme", 3);
        // scm must exist before setViewColors and before any dialog that colors its buttons with
        // scm.getColor1(), such as showAddUserDialog just below.
        scm = new SelectedColorManager(colorTheme,true);
        setupScanner();
        setViewColors();

        if (getIntent().getBooleanExtra("new_company", false)) {
            showAddUserDialog();
        }

        salt = preferences.getString("salt", null);

        if (salt == null)
            appIsLaunchedWithoutSalt();
        // The extra is cleared once appIsLaunchedWithoutSalt has read it, so a recreate(), which
        // keeps this intent, does not show the dialogs again.
        getIntent().putExtra("new_company", false);

        // Runs last; when permission is granted later, onRequestPermissionsResult rebuilds the
        // scanner.
        checkCameraPermission();
    }

    /**
     * Called at the start of every accepted scan, and uploads only when shouldAutoUploadLogs
     * allows it.
     */
    protected void uploadAmazonLogs() {
        if (shouldAutoUploadLogs(preferences)) {
            System.out.println("UPLOAD LOGS AUTOMATICALLY");
            getAmazonLogHelper().sendLogs(getAmazonCallback());
        }
    }

    protected AmazonLogHelper getAmazonLogHelper() {
        return new AmazonLogHelper(this);
    }

    /**
     * The callback ignores the result, so an upload success or failure has no effect on this
     * screen.
     */
    public AmazonLogHelper.AmazonUploadCallback getAmazonCallback() {
        return new AmazonLogHelper.AmazonUploadCallback() {
            @Override
            public void callback(boolean success) {
            }
        };
    }

    /**
     * twentyFourHours is 86,400,000 ms. With last_amazon_upload at its default 0 the upload is due
     * at once if sending is enabled. With a last upload at T it is due only once now is past T +
     * 86,400,000; the comparison is strict, so exactly equal is not yet due.
     */
    protected boolean shouldAutoUploadLogs(SharedPreferences preferences) {
        boolean sendAutomatically = preferences.getBoolean("send_logs_automatically", false);
        long lastUploadTime = preferences.getLong("last_amazon_upload", 0);
        long twentyFourHours = 24 * 60 * 60 * 1000;

        long uploadDueTime = lastUploadTime + twentyFourHours;
        boolean uploadIsDue = uploadDueTime < System.currentTimeMillis();
        return sendAutomatically && uploadIsDue;
    }

    protected void appIsLaunchedWithoutSalt() {
        boolean fresh_launch = getIntent().getBooleanExtra("fresh_login", false);
        boolean new_company = getIntent().getBooleanExtra("new_company", false);
        // If user just logged into the app (as opposed to being logged in already)
        // or if they just signed up, show the startup dialog.
        // Otherwise, move them to the Null_Salt limbo screen.
        if (fresh_launch || new_company)
            showGenerateBarcodeDialog();
        else {
            companyHasNoBadgeSaltLimbo();
        }
    }

    /**
     * Only starts the request; the answer arrives in onRequestPermissionsResult.
     */
    public void checkCameraPermission() {
        if (!CameraPermissionHelper.isPermissionGranted(this)) {
            CameraPermissionHelper.requestPermission(this);
        }
    }

    protected void companyHasNoBadgeSaltLimbo() {
        IntentHelper.goToAndClearStack(this, NullBadgeSaltActivity.class);
    }

    /**
     * On grant the scanner view is built again from scratch; on denial the app moves to
     * CameraPermissionActivity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (CameraPermissionHelper.onResultHasPermission(requestCode, grantResults)) {
            setupScanner();
        } else {
            IntentHelper.goToAndClearStack(this, CameraPermissionActivity.class);
        }
    }

    /**
     * The snackbar is indefinite, so once shown it stays until its action is tapped; the action
     * text is red.
     */
    public void initSnackBar() {
        View snackContainer = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        int duration = Snackbar.LENGTH_INDEFINITE;
        String message = getResources().getString(R.string.new_update_available);
        String action = getResources().getString(R.string.update);
        updateAvailableSnackBar = Snackbar.make(snackContainer, message, duration);
        updateAvailableSnackBar.setAction(action, getSnackBarListener());
        updateAvailableSnackBar.setActionTextColor(Color.RED);
    }

    /**
     * Builds a fresh snackbar before leaving for the store, so later calls to
     * showUpdateAvailableBanner act on a new instance that has not been shown.
     */
    public View.OnClickListener getSnackBarListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initSnackBar();
                goToAppStore();
            }
        };
    }

    /**
     * The isShownOrQueued check keeps repeated scans from stacking the same banner.
     */
    public void showUpdateAvailableBanner(boolean update_available) {
        if (update_available == true && !updateAvailableSnackBar.isShownOrQueued())
            updateAvailableSnackBar.show();
    }

    /**
     * When the scanner's last preview scan is more than 60,000 ms older than uptimeMillis, the
     * activity is recreated, which reopens the camera through the lifecycle. For example, with a
     * last scan at 100,000 and now at 170,000, 160,000 < 170,000, so it recreates. Otherwise the
     * check reschedules itself after 30 seconds.
     */
    protected void checkCameraStatus() {
        long timeInMs = SystemClock.uptimeMillis();
        if (mScannerView.lastCameraPreviewScan + (1*60*1000) < timeInMs)
        {
            SimpleAmazonLogs.addLog("Camera has died - restart");
            recreate();
        } else {
            // Otherwise, we're good and we should check again in 30 seconds.
            int delay = 30 * 1000;
            cameraStatusHandler.postDelayed(cameraStatusChecker, delay);
        }
    }

    /**
     * A single shared instance, so onPause can remove the pending post by identity with
     * removeCallbacks.
     */
    Runnable cameraStatusChecker = new Runnable() {
        @Override
        public void run() {
            checkCameraStatus();
        }
    };

    /**
     * Clearing the frame first keeps a rebuild after a theme change or a permission grant from
     * leaving the old scanner view in place. The new view gets its result handler and camera only
     * in onResume, not here.
     */
    protected void setupScanner() {
        Log.d("setup scanner", "setup scanner");
        cameraFrame.removeAllViews();
        mScannerView = initZxingScannerView();

        mScannerView.setAutoFocus(true);
        mScannerView.setFlash(false);
        mScannerView.setShouldScaleToFill(false);
        // Preview size changes reach onChanged, which lines up the scan-here label.
        mScannerView.setOnPreviewWindowChangedCallback(this);

        // Restricts decoding to QR codes only.
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(formats);
        addScannerToFrame();
    }

    protected ZXingScannerView initZxingScannerView() {
        return new ZXingScannerView(this);
    }

    /**
     * In test mode the view is never added, so the frame stays empty, but mScannerView still
     * exists for onResume and onPause.
     */
    public void addScannerToFrame() {

        // Applications should check this flag during UI tests to disable
        // non functional features.
        if(!((MyApplication)getApplication()).isTest())
            cameraFrame.addView(mScannerView);
    }

    /**
     * A null view skips the sound, so code can open the admin login silently by passing null.
     */
    public void adminScan(View v) {
        if (v != null)
            SoundPlayer.playSound(2, this);
        showAdminLogin();
    }

    private void showAdminLogin() {
        AdminLoginHelper adminLoginHelper = new AdminLoginHelper(this, getLoginSuccessCallback());
        adminLoginHelper.show();
    }

    /**
     * Settings open only after AdminLoginHelper reports a successful login.
     */
    private AdminLoginHelper.SuccessCallback getLoginSuccessCallback() {
        return new AdminLoginHelper.SuccessCallback() {
            @Override
            public void onSuccess() {
                openSettingsScreen();
            }
        };
    }

    private void setUpClock() {

        // The font is loaded from the app's assets and applied to the time, am/pm and scan-here
        // labels.
        Typeface clockFont = Typeface.createFromAsset(getAssets(),
                "BebasNeue.otf");
        timeTV.setTypeface(clockFont);
        ampmTV.setTypeface(clockFont);
        scanhereTV.setTypeface(clockFont);

        clockHandler = new Handler();
        updateClockWithDelay(0);
    }

    /**
     * Each tick posts a new Runnable, so onDestroy clears every callback on clockHandler to end
     * the chain.
     */
    private void updateClockWithDelay(long delayInMs) {
        clockHandler.postDelayed(getUpdateClockRunnable(), delayInMs);
    }

    /**
     * The Runnable reschedules itself every 10,000 ms, so the shown minute trails real time by at
     * most ten seconds. In 24-hour mode "HH:mm" gives, for example, 14:05 and the am/pm label is
     * emptied. Otherwise "h:mm" gives 2:05, and "aa" puts the day-half marker such as PM in
     * ampmTV. The default locale is read again on each tick.
     */
    private Runnable getUpdateClockRunnable() {
        return new Runnable() {

            @Override
            public void run() {

                // Load the locale-dependent date and time format strings.
                long date = System.currentTimeMillis();
                Locale ourLocale = Locale.getDefault();
                dateTV.setText(DateUtils.formatDateTime(getApplicationContext(), date, (DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)));
                if (DateFormat.is24HourFormat(getApplicationContext())) {
                    timeTV.setText(new SimpleDateFormat("HH:mm", ourLocale).format(date));
                    ampmTV.setText("");
                } else {
                    timeTV.setText(new SimpleDateFormat("h:mm", ourLocale).format(date));
                    ampmTV.setText(new SimpleDateFormat("aa", ourLocale).format(date));
                }

                updateClockWithDelay(10000);
            }
        };
    }

    /**
     * Height comes first in this method, but onScanHereTVReady takes width first; the call passes
     * the arguments in that order. Posting to the label defers the work until after layout, when
     * the scanner container has a measured height.
     */
    public void moveScanHereTextToCameraPreviewBoundary(final int heightOfPreview, final int widthOfPreview) {
        scanhereTV.post(onScanHereTVReady(widthOfPreview, heightOfPreview));
    }

    @NonNull
    protected Runnable onScanHereTVReady(final int widthOfPreview, final int heightOfPreview) {
        return new Runnable() {
            @Override
            public void run() {
                scanhereTV.setWidth(widthOfPreview);
                int paddingToBePlaced = (findViewById(R.id.scanner).getHeight()) - heightOfPreview;
                scanhereTV_padding.setPadding(0, 0, 0, paddingToBePlaced/2);
                scanhereTV.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * scm returns color resource ids, which are resolved with getColor. The bottom gradient runs
     * from color1 at the top to color2 at the bottom with square corners. Theme 0 gets black clock
     * and date text; every other theme gets white.
     */
    private void setViewColors() {
        // FAB
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        Drawable wrappedDrawable = DrawableCompat.wrap(fab.getDrawable());
        DrawableCompat.setTintList(wrappedDrawable, ColorStateList.valueOf(getResources().getColor(scm.getColor1())));
        // PROGRESSBAR
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        // ORANGE BOTTOM
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {getResources().getColor(scm.getColor1()), getResources().getColor(scm.getColor2())});
        gd.setCornerRadius(0f);
        findViewById(R.id.bottomorange).setBackgroundDrawable(gd);
        // BACKGROUND
        findViewById(R.id.background).setBackgroundColor(getResources().getColor(scm.getColor3()));
        // SCAN HERE TEXT
        setScanhereTextColor();
        // CLOCK & DATE
        if (colorTheme == 0) {
            timeTV.setTextColor(getResources().getColor(R.color.blackfull));
            ampmTV.setTextColor(getResources().getColor(R.color.blackfull));
            dateTV.setTextColor(getResources().getColor(R.color.blackfull));
        } else {
            timeTV.setTextColor(getResources().getColor(R.color.whitefull));
            ampmTV.setTextColor(getResources().getColor(R.color.whitefull));
            dateTV.setTextColor(getResources().getColor(R.color.whitefull));
        }
    }

    /**
     * Theme 1 uses white scan-here text; every other theme uses color2.
     */
    protected void setScanhereTextColor() {
        if (colorTheme != 1)
            scanhereTV.setTextColor(getResources().getColor(scm.getColor2()));
        else
            scanhereTV.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onResume() {
        super.onResume();
        SimpleAmazonLogs.addLog("ScanActivity onResume");

        //RECHECK COLORS
        int newColorTheme = preferences.getInt("colorTheme", 3);
        if (colorTheme != newColorTheme) {
            colorTheme = newColorTheme;
            scm = new SelectedColorManager(colorTheme,true);
            setupScanner();
            setViewColors();
        }

        // Salt and camera direction are re-read on every resume, so values saved elsewhere while
        // this activity was paused take effect.
        salt = preferences.getString("salt", null);
        camera_facing = preferences.getInt("camera_facing", Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The result handler is set before startCamera, so the first decoded frame has a receiver.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(returnCamera());

        // Releases the scan lock and the pause flag, so a scan that was still in progress when the
        // activity paused does not block scanning afterwards.
        resultInProgress =false;
        isPaused = false;

        // The first watchdog check runs 30 seconds after resuming.
        cameraStatusHandler.postDelayed(cameraStatusChecker, 30 * 1000);

        BeaconTransmissionHelper.showTransmissionWarningIfIssues(this);
    }

    /**
     * While paused, both the lock and the camera callback are left as they are, and onResume
     * resets them instead. When globalCamera is null, as it is after onPause, only the lock is
     * cleared.
     */
    public void startCameraIfNotPaused() {
        SimpleAmazonLogs.addLog("Start Camera - isPaused = " + isPaused);
        if (!isPaused) {
            SimpleAmazonLogs.addLog("Resume Result Handler");
            
            if (mScannerView.globalCamera != null){
                SimpleAmazonLogs.addLog("Set One Shot Preview Callback");
                mScannerView.globalCamera.setOneShotPreviewCallback(mScannerView);
            }
            resultInProgress =false;
        }
    }

    /**
     * -1 in test mode. Otherwise the camera id depends on the stored camera_facing preference,
     * which defaults to the front camera.
     */
    public int returnCamera() {
        // Applications should check this flag during UI tests to disable
        // non functional features.
        if (((MyApplication)getApplication()).isTest())
            return (-1);

        return UpdatedCameraUtils.getIdOfSelectedCamera(camera_facing);
    }

    public void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Any difference between the server's settings version and the stored salt_version (default
     * 0), higher or lower, starts a background fetch of company data. Exceptions thrown while
     * starting the call are swallowed, and the next scan checks again.
     */
    public void checkIfCompanySettingsChanged(long new_version) {
        if (new_version != preferences.getLong("salt_version", 0)) {
            try {
                ((MyApplication)getApplication()).getApi().companyMy("groups", companySettingsChangedCallback()); //TODO POSSIBLE NULL POINTER
            } catch (Exception e) {
                // if we can't update the data, fail silently and update it on the next scan
                e.printStackTrace();
            }
        }
    }

    /**
     * The decrypted text is used directly as the user id. The request asks for a "toggle", passing
     * defaultOut then defaultIn (empty strings when unset). If starting the request throws, the
     * scan ends here with a sound, the overlay hidden, the camera re-armed and a retry toast.
     */
    public void decryptionSuccess(final String userId) {
        try {
            String type = "toggle";
            String default_status1 = preferences.getString("defaultOut", "");
            String default_status2 = preferences.getString("defaultIn", "");
            StatusNoFingerprint status = new StatusNoFingerprint(type, default_status1, default_status2, null, false);
            ((MyApplication)getApplication()).getApi().usersUpdateStatusNoFingerprint(userId, status, "user", getStatusUpdateResponseCallback()); //TODO POSSIBLE NULL POINTER
        } catch (Exception e) {
            SoundPlayer.playSound(1, this);
            progress_overlay.setVisibility(View.GONE);
            startCameraIfNotPaused();
            showToast(getResources().getString(R.string.please_try_again));
        }
    }

    /**
     * Refetches company data so getCompanyResponseCallback can decide between retrying with a new
     * salt and reporting a bad barcode. The sound plays before the request, so badBarcodeScanned
     * does not play one itself.
     */
    public void decryptionFailed(Result rawResult) {
        SoundPlayer.playSound(1, this);
        try {
            ((MyApplication)getApplication()).getApi().companyMy("groups", getCompanyResponseCallback(rawResult)); //TODO POSSIBLE NULL POINTER
        } catch (Exception e2) {
            // show error here because maybe on the second try, the device will have an internet connection
            progress_overlay.setVisibility(View.GONE);
            startCameraIfNotPaused();
            showToast(getResources().getString(R.string.please_try_again));
        }
    }

    /**
     * Matches "in" ignoring case; any other value, "out" or otherwise, shows the checked-out text.
     * The status must be non-null.
     */
    public void setCommentTV(String status) {
        if (status.equalsIgnoreCase("in")) {
            commentTV.setText(getResources().getString(R.string.you_have_been_checked, getResources().getString(R.string.in)));
        } else {
            commentTV.setText(getResources().getString(R.string.you_have_been_checked, getResources().getString(R.string.out)));
        }
    }

    private void playSoundBasedOnStatus(String status) {
        if (status.equalsIgnoreCase("in")) {
            SoundPlayer.playSound(3, ScanActivity.this);
        } else {
            SoundPlayer.playSound(4, ScanActivity.this);
        }
    }

    /**
     * Hides the success or error card and re-arms the camera; the success and bad-barcode paths
     * end only through this runnable.
     */
    private Runnable getConfirmationDismissRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                success_overlay.setVisibility(View.GONE);
                startCameraIfNotPaused();
            }
        };
    }

    /**
     * The response body and its meta and statuses must be non-null. The progress overlay is hidden
     * before the success card is shown. The card stays for confirm_seconds (default 3, so 3000 ms)
     * before the dismiss runnable runs. CompareMeta then checks the meta block for other changes.
     */
    public Callback<StatusNoFingerprintResponse> getStatusUpdateResponseCallback() {
        return new Callback<StatusNoFingerprintResponse>() {
            @Override
            public void onResponse(Response<StatusNoFingerprintResponse> response) {
                // Check to see if an update for the app is available.
                // If so, display the notification banner.
                // Hide the progress overlay
                StatusNoFingerprintResponse responseBody = response.body();
                showUpdateAvailableBanner(responseBody.meta.update_available);
                progress_overlay.setVisibility(View.GONE);
                checkIfCompanySettingsChanged(responseBody.meta.last_updated_at.settings);

                // Inflate the success view
                success_overlay.setVisibility(View.VISIBLE);

                //GET NAME OF USER
                String name = responseBody.statuses.user.name;
                nameTV.setText(name);

                errorView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);

                //CHECK IF STATUS IS IN OR OUT
                String status = responseBody.statuses.status;
                setCommentTV(status);

                playSoundBasedOnStatus(status);

                // SHOW USER AVATAR
                avatarView.setData(name, status, responseBody.statuses.user.image_url, getApplicationContext());

                //WAIT X SECONDS AND DISMISS STUFF
                int duration = PreferenceHelper.get("confirm_seconds", 3);
                new Handler().postDelayed(getConfirmationDismissRunnable(), duration * 1000);

                // CHECK IF META DATA CHANGED AND CHECK ALL PARTS
                CompareMeta comparemeta = new CompareMeta();
                comparemeta.compare(ScanActivity.this, response.body().meta);
            }

            @Override
            public void onFailure(Throwable t) {


                // An error message containing "404" selects the text saying the user is not in
                // this company; any other message, or a null one, shows the generic retry text.
                ParseError.parse(ScanActivity.this, t);
                SoundPlayer.playSound(1, ScanActivity.this);
                // hide progress overlay
                progress_overlay.setVisibility(View.GONE);
                startCameraIfNotPaused();

                String errorMessage = t.getMessage();
                boolean isLikely404 = errorMessage != null && errorMessage.contains("404");
                String alertMessage = isLikely404 ? getString(R.string.the_scanned_user_does_not_belong_to_the_company) : getString(R.string.please_try_again);
                showAlertDialog(getString(R.string.error), alertMessage);
            }
        };
    }

    /**
     * saveCompanyInfo replaces the salt field, so a null salt after saving means the server
     * returned no badge salt, and the app moves to the no-salt screen.
     */
    public Callback<CreateCompanyResponse> companySettingsChangedCallback() {
        return new Callback<CreateCompanyResponse>() {
            @Override
            public void onResponse(Response<CreateCompanyResponse> response) {
                // This will run in the background so don't show it to the user and just wait for another scan
                // to use it.
                saveCompanyInfo(response.body());

                // If we haven't gotten the salt yet, and there's no intent info... we have to show the dialog
                if (salt == null)
                    companyHasNoBadgeSaltLimbo();
            }

            @Override
            public void onFailure(Throwable t) {
                // This will run in the background so don't show it to the user, just catch
                // the exception.
                // Intentionally, do not check for intent info.
                // This could be a continual error situation, and we don't want the app getting stuck
                // in the no_badge_salt screen every time the user hits a silent error.

                ParseError.parse(ScanActivity.this, t);
                return;
            }
        };
    }

    /**
     * Reuses the success overlay as an error card: the name shows the error title, the error view
     * replaces the avatar, and it dismisses after confirm_seconds.
     */
    public void badBarcodeScanned() {
        progress_overlay.setVisibility(View.GONE);
        success_overlay.setVisibility(View.VISIBLE);

        nameTV.setText(getString(R.string.error));
        errorView.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.GONE);
        commentTV.setText(getString(R.string.invalid_barcode));

        Handler failedAsciiDismissHandler = new Handler();
        int duration = PreferenceHelper.get("confirm_seconds", 3);
        failedAsciiDismissHandler.postDelayed(getConfirmationDismissRunnable(), duration * 1000);
    }

    /**
     * Retries decryption only when the server's salt differs from the one used for the failed
     * attempt.
     */
    public Callback<CreateCompanyResponse> getCompanyResponseCallback(final Result rawResult) {
        return new Callback<CreateCompanyResponse>() {
            @Override
            public void onResponse(Response<CreateCompanyResponse> response) {
                // Must be computed before saveCompanyInfo overwrites salt. A previously null salt
                // counts as changed. If the server returns a new salt, the barcode is decrypted
                // again. If that also fails, decryptionFailed fetches once more; the salt is now
                // unchanged, so the scan ends in badBarcodeScanned rather than looping.
                boolean badgeSaltChanged = salt == null || !salt.equals(response.body().companies.badge_salt);
                saveCompanyInfo(response.body());

                // If this is a fresh login, we need to check if we have a salt.
                if (salt == null) {
                    // If we don't have a salt (and we just logged in), we need to show the user generate barcodes screen.
                    companyHasNoBadgeSaltLimbo();
                } else if (badgeSaltChanged) {
                    // If we have a salt, it's not null.
                    // If it's changed... then try to decrypt the barcode again!
                    barcodeIsBase64(rawResult);
                } else {
                    // The barcode is base64, but... our salt just didn't change
                    // And when we tried to decrypt it already...
                    // So this barcode must just be bad.
                    badBarcodeScanned();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                ParseError.parse(ScanActivity.this, t);
                progress_overlay.setVisibility(View.GONE);
                startCameraIfNotPaused();
                showToast(getString(R.string.please_try_again));
            }
        };
    }

    /**
     * Any exception from AESCrypt.decrypt becomes an empty string, so a thrown error and an empty
     * result both lead to decryptionFailed.
     */
    public void barcodeIsBase64(final Result rawResult) {
        String decryptedRawResult;
        try {
            decryptedRawResult = AESCrypt.decrypt(salt, rawResult.getText());
        } catch (Exception e) {
            decryptedRawResult = "";

            Log.d("rawResult", "" + e);
        }
        // Get the status data!

        if (decryptedRawResult.equalsIgnoreCase("")) {
            // the user generated or reset salt and it wasn't saved yet OR fingerprint doesn't exist
            decryptionFailed(rawResult);
        } else {
            decryptionSuccess(decryptedRawResult);
        }
    }

    /**
     * Same error card as badBarcodeScanned, but this path plays the sound itself, because no
     * earlier step has played one.
     */
    public void barcodeIsNotBase64() {
        SoundPlayer.playSound(1, this);
        progress_overlay.setVisibility(View.GONE);
        success_overlay.setVisibility(View.VISIBLE);

        nameTV.setText(getString(R.string.error));
        errorView.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.GONE);
        commentTV.setText(getString(R.string.invalid_barcode));

        Handler failedAsciiDismissHandler = new Handler();
        int duration = PreferenceHelper.get("confirm_seconds", 3);
        failedAsciiDismissHandler.postDelayed(getConfirmationDismissRunnable(), duration * 1000);
    }

    /**
     * Set at the start of handleResult; cleared by startCameraIfNotPaused and onResume.
     */
    boolean resultInProgress =false;

    @Override
    public void handleResult(final Result rawResult) {
        // Results that arrive while a scan is being handled are dropped, so one badge produces one
        // status request.
        if (resultInProgress) {
            SimpleAmazonLogs.addLog("Ignore Scan - Already In Progress");
            return;
        }

        resultInProgress = true;
        uploadAmazonLogs();

        SoundPlayer.playSound(0, this);

        //SHOW  GREEN FLASH
        final View flash = findViewById(R.id.flash);
        flash.setVisibility(View.VISIBLE);
        flash.setAlpha(0.5f);
        // The flash fades from 0.5 to 0 alpha over 300 ms, then is hidden and reset to 0.5 so the
        // next scan starts from the same state.
        flash.animate().setDuration(300).alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                flash.setVisibility(View.GONE);
                flash.setAlpha(0.5f);
            }
        });

        progress_overlay.setVisibility(View.VISIBLE);

        // Text that commons-codec does not accept as Base64 is rejected at once without any
        // network call.
        if (Base64.isArrayByteBase64(rawResult.getText().getBytes())) {
            barcodeIsBase64(rawResult);
        } else {
            // ITS NOT ENCODED, HANDLE ERROR HERE
            barcodeIsNotBase64();
        }

        SimpleAmazonLogs.addLog("Barcode Scanned");
    }

    /**
     * On devices whose manufacturer is Amazon, the Amazon store link is tried first, and any
     * exception falls back to the Play Store web page. Elsewhere the market: scheme is tried, and
     * only ActivityNotFoundException falls back to the web page. Failures of the fallback are only
     * printed.
     */
    public void goToAppStore()
    {
        String appPackageName = getPackageName();

        // Amazon devices go to the Amazon store first, falling back to the Play Store page
        if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            catch(Exception e1)
            {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from the admin login success callback; when the user comes back, onResume picks up a
     * changed theme, salt or camera direction.
     */
    public void openSettingsScreen() {
        SimpleAmazonLogs.addLog("Go to Settings Screen");
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void showAlertDialog(String title, String text) {
        // Android refuses to show a dialog on a window that is closing, so the alert is skipped
        // once the activity is finishing.
        if (isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.back), null);
        builder.create().show();
    }

    /**
     * Not cancelable, so only the generate button closes it. Any exception while building or
     * showing it is swallowed.
     */
    public void showGenerateBarcodeDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.welcome));
            builder.setMessage(getResources().getString(R.string.generate_text));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.generate_barcodes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            generateBarcodes();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            // The button is colored after show() because AlertDialog returns its buttons only once
            // the dialog is shown.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(scm.getColor1()));
        } catch (Exception e) {
        }
    }

    public void showPrintBarcodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.print_barcodes));
        builder.setMessage(getString(R.string.print_here_or_online));
        builder.setNegativeButton(getString(R.string.back),null);
        builder.setPositiveButton(getString(R.string.print_barcodes), getPrintBarcodesButtonListener());
        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(scm.getColor1()));
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(scm.getColor1()));
    }

    @NonNull
    private DialogInterface.OnClickListener getPrintBarcodesButtonListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Starts a print job named timeclock_badges.pdf whose pages come from
                // BadgePrintDocumentAdapter; null attributes leave the print options at their
                // defaults.
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                String jobName = "timeclock_badges.pdf";
                printManager.print(jobName, new BadgePrintDocumentAdapter(), null);
            }
        };
    }

    /**
     * Opens AddUser and then shows the print dialog on this activity, so that dialog is waiting
     * when the user comes back.
     */
    public void showAddUserDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.add_user));
            builder.setMessage(getResources().getString(R.string.add_users_text));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.add_user),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            final Intent intent = new Intent(ScanActivity.this, AddUser.class);
                            startActivity(intent);
                            showPrintBarcodeDialog();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(scm.getColor1()));
        } catch (Exception e) {
        }
    }

    public void generateBarcodes() {
        // progressDialogInstance is shown before the request and dismissed in both the success and
        // failure callbacks.
        progressDialogInstance.show();

        ((MyApplication)getApplication()).getApi().companyCreateBadges(getGenerateBarcodesResponse());
    }

    /**
     * On success the saved company info includes the new salt and the print dialog follows. On
     * failure the generate dialog is shown again so the user can retry.
     */
    private Callback<CreateCompanyResponse> getGenerateBarcodesResponse() {
        return new Callback<CreateCompanyResponse>() {
            @Override
            public void onResponse(Response<CreateCompanyResponse> response) {
                saveCompanyInfo(response.body());
                // SHOW ALL USERS DIALOG
                showPrintBarcodeDialog();
                // END PROGRESS DIALOG
                progressDialogInstance.dismiss();
            }

            @Override
            public void onFailure(Throwable t) {
                ParseError.parse(ScanActivity.this, t);
                showToast(getString(R.string.please_try_again));
                showGenerateBarcodeDialog();
                // END PROGRESS DIALOG
                progressDialogInstance.dismiss();
            }
        };
    }

    /**
     * The salt field is updated before persisting, and callers read it right after this returns.
     * The response and its companies and meta fields must be non-null.
     */
    protected void saveCompanyInfo(CreateCompanyResponse response) {
        salt = response.companies.badge_salt;
        CompanyData.saveNewData(response.companies);
        LastUpdatedAtData.saveNewData(response.companies, response.meta.last_updated_at);
    }

    @Override
    public void onPause() {
        super.onPause();
        SimpleAmazonLogs.addLog("ScanActivity onPause");
        // Nulling globalCamera after stopping keeps startCameraIfNotPaused from touching the
        // released camera.
        mScannerView.stopCamera();
        mScannerView.globalCamera = null;
        isPaused =true;

        // Without this the watchdog would keep running while paused, see no preview scans and
        // recreate the activity.
        cameraStatusHandler.removeCallbacks(cameraStatusChecker);
    }

    @Override
    public void onChanged(final int widthOfPreview, final int heightOfPreview) {
        // Forwards height first to match the parameter order of
        // moveScanHereTextToCameraPreviewBoundary.
        moveScanHereTextToCameraPreviewBoundary(heightOfPreview, widthOfPreview);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the self-rescheduling clock chain, which would otherwise keep posting after the
        // activity is gone.
        if (clockHandler != null)
            clockHandler.removeCallbacksAndMessages(null);
    }

    public int getLayoutFile(int displayRotation) {
        // Rotations 0 and 90 use the normal layout; 180 and 270 use the reversed one.
        if (displayRotation == 0 || displayRotation == 90)
            return R.layout.activity_scan;
        else
            return R.layout.activity_scan_reversed;
    }

    /**
     * Converts Surface rotation constants to degrees; any other value, including ROTATION_0, gives
     * 0.
     */
    public int getScreenRotation(int defaultDisplayRotation) {
        if (defaultDisplayRotation == Surface.ROTATION_90)
            return 90;

        if (defaultDisplayRotation == Surface.ROTATION_180)
            return 180;

        if (defaultDisplayRotation == Surface.ROTATION_270)
            return 270;

        return 0;
    }
}
