/*
 * Runs the scan screen under Robolectric with native graphics, against an in-process ApiServer. It
 * covers check-in and check-out scans, badge generation and printing, the admin login dialog,
 * themes and camera choice, and the limbo activities that block scanning when there is no salt, no
 * camera permission, a disabled company or no admin permission. A badge is a user id encrypted
 * with AESCrypt under the company's badge salt; badge builds one and Badges.scan feeds it to the
 * activity. launch, next and waitNext turn each started intent into a live activity and keep its
 * controller in screen. PrintSpy and PdfPages capture the printed badge pages as bitmaps, and qr
 * decodes those bitmaps back into badges.
 */
package com.lordabex.timeclock;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.lordabex.timeclock.TestSupport.EMAIL;
import static com.lordabex.timeclock.TestSupport.PASSWORD;
import static com.lordabex.preferencehelper.PreferenceHelper.*;
import static com.lordabex.timeclock.TestSupport.waitFor;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static android.hardware.Camera.CameraInfo.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.graphics.pdf.PdfDocument;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.os.ParcelFileDescriptor;
import android.print.*;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lordabex.timeclock.limbo.*;
import com.lordabex.timeclock.models.CompanyRoles;
import com.scottyab.aescrypt.AESCrypt;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.*;
import java.util.*;

import standin.ApiServer;

// The scan screen's work (the avatar is in RoundedAvatarViewTest), then the rules it rests on.
// Native graphics draws the badge pages.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScanTest.PrintSpy.class, ScanTest.PdfPages.class})
public class ScanTest {
    ApiServer server;
    ApiServer.Seed seed;
    // The controller of the most recently launched activity; themesAndCamera pauses and resumes it
    // to reapply stored settings.
    ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        server = TestSupport.servers();
        // Every test starts with a seeded admin and the camera permission granted.
        seed = TestSupport.seedAdmin();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void checkInThenOut() {
        String bob = user("Bob");
        var a = start();
        put("defaultIn", "Hello");
        put("defaultOut", "Bye");
        // With confirm_seconds set to 2, idling 2 seconds after the first scan must hide the
        // success overlay again.
        put("confirm_seconds", 2);
        // The first scan of a user who is out checks them in, sends the defaultIn comment and
        // plays the acknowledge tone.
        scan(a, badge(salt(), bob));
        assertEquals("Bob", text(a.nameTV));
        assertEquals(s(R.string.you_have_been_checked, s(R.string.in)), text(a.commentTV));
        assertEquals(VISIBLE, a.avatarView.getVisibility());
        assertEquals(ToneGenerator.TONE_PROP_ACK, lastTone());
        assertEquals("Hello", server.user(bob).comment);
        idleMainLooper(2, SECONDS);
        assertEquals(GONE, a.success_overlay.getVisibility());
        // The second scan checks the same user out, with the defaultOut comment and a different
        // tone.
        scan(a, badge(salt(), bob));
        assertEquals(s(R.string.you_have_been_checked, s(R.string.out)), text(a.commentTV));
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, lastTone());
        assertEquals("Bye", server.user(bob).comment);
    }

    @Test
    public void newSaltBadgeAfterRefetch() {
        String bob = user("Bob");
        var a = start();
        // The server switches to a salt the app has not stored, so the app can only open the badge
        // after refetching the salt, which it must then store.
        String newSalt = otherSalt(bob);
        server.company(seed.companyId).badgeSalt = newSalt;
        scan(a, badge(newSalt, bob));
        assertEquals("in", server.user(bob).status);
        assertEquals(newSalt, get("salt", ""));
    }

    @Test
    public void generateAndPrintBadges() throws Exception {
        String bob = user("Bob");
        // With no salt on the server, the scan screen that follows login offers to generate
        // badges.
        server.company(seed.companyId).badgeSalt = null;
        var login = launch(new Intent(app(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.doLogin).performClick();
        var a = (ScanActivity) waitNext(login);
        // Accepting generation and then printing here hands the document adapter to PrintSpy.
        shown(R.string.generate_text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(R.string.print_here_or_online).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals(salt(), get("salt", ""));
        boolean[] written = {false};
        // Lays the document out on A4, then writes every page; only the write callback does
        // anything, which is to set the flag.
        PrintSpy.adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
                null, new PrintDocumentAdapter.LayoutResultCallback() {}, null);
        var pdf = ParcelFileDescriptor.open(File.createTempFile("badges", ".pdf"), ParcelFileDescriptor.MODE_READ_WRITE);
        PrintSpy.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, pdf, null, new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                written[0] = true;
            }
        });
        // Writing can finish off the main thread, so the test waits for the flag.
        waitFor(() -> written[0]);
        // One page per user: page 0 must decrypt to the admin's id, and scanning page 1 must check
        // in the added user.
        assertEquals(2, PdfPages.pages.size());
        assertEquals(seed.adminId, AESCrypt.decrypt(salt(), qr(PdfPages.pages.get(0))));
        scan(a, qr(PdfPages.pages.get(1)));
        assertEquals("Bob", text(a.nameTV));
    }

    @Test
    public void adminLoginOpensSettings() {
        var a = start();
        // The floating button opens the admin login dialog; valid credentials close it and start
        // SettingsActivity.
        a.findViewById(R.id.fab).performClick();
        var login = adminLogin(EMAIL, PASSWORD);
        waitFor(() -> !login.isShowing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // No salt: a company just created here is offered the generate dialog, a kiosk already logged in the limbo.
    @Test
    public void noSaltLimboGenerates() {
        server.company(seed.companyId).badgeSalt = null;
        TestSupport.login(EMAIL, PASSWORD);
        var created = launch(new Intent(app(), ScanActivity.class).putExtra("new_company", true));
        // The new company stays on its own screen with the generate dialog instead of forwarding
        // to the limbo.
        assertNull(shadowOf(created).getNextStartedActivity());
        shown(R.string.generate_text);
        // A normal start with no salt forwards from ScanActivity to NullBadgeSaltActivity.
        var limbo = (NullBadgeSaltActivity) next(start());
        // Generating from the limbo asks for an admin login, after which the app returns to
        // scanning with the new salt stored.
        limbo.generateOnClick(null);
        adminLogin(EMAIL, PASSWORD);
        assertTrue(waitNext(limbo) instanceof ScanActivity);
        assertEquals(salt(), get("salt", ""));
        assertEquals(s(R.string.barcodes_for_the_entire_company), ShadowToast.getTextOfLatestToast());
    }

    // Each theme readable on the scan screen and a form; the camera facing as stored, else the first.
    @Test
    public void themesAndCamera() {
        // Only a front camera exists at id 0 while the back camera is stored, so the first camera,
        // id 0, is opened.
        ShadowCamera.addCameraInfo(0, facing(CAMERA_FACING_FRONT));
        put("camera_facing", CAMERA_FACING_BACK);
        var a = start();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Once a back camera exists at id 1, each resume opens it, matching the stored facing.
        ShadowCamera.addCameraInfo(1, facing(CAMERA_FACING_BACK));
        for (int theme = 0; theme < 4; theme++) {
            put("colorTheme", theme);
            // Pausing and resuming makes the activity reread colorTheme.
            screen.pause().resume();
            int background = ((ColorDrawable) a.findViewById(R.id.background).getBackground()).getColor();
            assertEquals(a.getColor(new SelectedColorManager(theme, true).getColor3()), background);
            for (int bar : gradient(a.findViewById(R.id.bottomorange))) {
                // 4.5 and 3 are the WCAG contrast minimums for normal text and for large text or
                // controls.
                assertTrue(ColorUtils.calculateContrast(a.timeTV.getCurrentTextColor(), bar) >= 4.5);
                assertTrue(ColorUtils.calculateContrast(Color.WHITE, bar) >= 3); // dialog buttons take color1
            }
            assertTrue(ColorUtils.calculateContrast(a.scanhereTV.getCurrentTextColor(), background) >= 3);
            if (theme < 2) // theme 0: black clock; theme 1: white scan-here text
                assertEquals(a.getColor(theme == 0 ? R.color.blackfull : R.color.white), (theme == 0 ? a.timeTV : a.scanhereTV).getCurrentTextColor());
            // Each theme's AddUser form gradient must carry white text at normal-text contrast.
            for (int color : gradient(Robolectric.buildActivity(AddUser.class).setup().get().findViewById(R.id.joinlayout)))
                assertTrue(ColorUtils.calculateContrast(Color.WHITE, color) >= 4.5);
        }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void badBadges() throws Exception {
        String bob = user("Bob");
        // Another company's admin, whose badge this company's salt opens but the server does not
        // place in this company.
        String stranger = server.seedCompany("Other", "boss@other.test", "secret2").adminId;
        var a = start();
        // Text that does not decrypt is an invalid barcode and shows the error view; 3 idle
        // seconds clear the result before the next scan.
        scan(a, "not a badge!");
        assertEquals(s(R.string.invalid_barcode), text(a.commentTV));
        assertEquals(VISIBLE, a.errorView.getVisibility());
        idleMainLooper(3, SECONDS);
        // A badge sealed with a salt the server never used stays invalid.
        scan(a, badge(otherSalt(bob), bob));
        assertEquals(s(R.string.invalid_barcode), text(a.commentTV));
        idleMainLooper(3, SECONDS);
        Badges.scan(a, badge(salt(), stranger));
        shown(R.string.the_scanned_user_does_not_belong_to_the_company);
        // Scanning the same badge twice in a row: the repeat shows no progress overlay, and after
        // a pause the user is still in, so the second read did not check them out.
        scan(a, badge(salt(), bob));
        Badges.scan(a, badge(salt(), bob));
        assertEquals(GONE, a.progress_overlay.getVisibility());
        Thread.sleep(300);
        idleMainLooper();
        assertEquals("in", server.user(bob).status);
    }

    @Test
    public void scanMetaBannerAndRefetches() {
        var a = start();
        var co = server.company(seed.companyId);
        // Renaming a role and bumping rolesVersion must make the scan refetch the roles.
        co.roles.get(1).addProperty("name", "Staff");
        co.rolesVersion++;
        // groups has a marker value, and the groups version is not bumped, so the groups must not
        // be refetched.
        put("groups", "[]kept");
        // The server flags an update, which the scan must show as a snackbar whose action opens
        // the app's store page.
        server.updateAvailable = true;
        scan(a, badge(salt(), seed.adminId));
        waitFor(() -> get("roles", "").contains("Staff"));
        assertEquals(co.rolesVersion, (long) get("roles_version", 0L));
        assertEquals("[]kept", get("groups", ""));
        assertTrue(a.updateAvailableSnackBar.isShownOrQueued());
        a.updateAvailableSnackBar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());

        idleMainLooper(3, SECONDS);
        String oldSalt = salt();
        // A new salt with a bumped settingsVersion must be fetched after a scan with a badge under
        // the old salt.
        co.badgeSalt = "changed";
        co.settingsVersion++;
        scan(a, badge(oldSalt, seed.adminId));
        waitFor(() -> "changed".equals(get("salt", "")));
    }

    @Test
    public void adminLoginRefusals() {
        server.addUser(seed.companyId, "Eve", "eve@acme.test", "secret3", null);
        var a = start();
        // Kept to prove that no refusal changes the stored token.
        String token = get("accessToken", "");
        // Opens the admin login dialog directly through its click handler.
        a.adminScan(null);
        var d = adminLogin("", "");
        // Empty fields are flagged one at a time, email before password.
        assertEquals(s(R.string.required), field(d, R.id.admin_email).getError());
        adminLogin(EMAIL, "");
        assertEquals(s(R.string.required), field(d, R.id.admin_password).getError());
        adminLogin(EMAIL, "wrong1");
        // A wrong password and a user without the permission are refused inside the dialog, which
        // stays open.
        refusal(d, s(R.string.invalid_username_or_password));
        adminLogin("eve@acme.test", "secret3");
        refusal(d, s(R.string.view_board_permission, s(R.string.app_name_timeclock)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(token, get("accessToken", ""));
    }

    @Test
    public void cameraLimbo() {
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        var a = start();
        var request = shadowOf(a).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, so the denial sends the scanner to
        // CameraPermissionActivity.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        var limbo = (CameraPermissionActivity) next(a);
        limbo.settingsOnClick(null);
        // The settings button opens this app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(limbo).getNextStartedActivity().getAction());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        limbo.retryOnClick(null);
        assertTrue(next(limbo) instanceof ScanActivity);
    }

    // A 403 on any call: a disabled company, then a role without the admin permission.
    @Test
    public void forbiddenLimbos() {
        var a = start();
        // The flag makes the server refuse calls, so the scan leads to CompanyDisabledActivity
        // until retry succeeds.
        server.companyDisabled = true;
        Badges.scan(a, badge(salt(), seed.adminId));
        var disabled = (CompanyDisabledActivity) waitNext(a);
        server.companyDisabled = false;
        disabled.retryOnClick(null);
        a = (ScanActivity) waitNext(disabled);
        // With only the default role, the next scan leads to AdminPermissionActivity.
        server.user(seed.adminId).roleId = seed.defaultRoleId;
        Badges.scan(a, badge(salt(), seed.adminId));
        var limbo = (AdminPermissionActivity) waitNext(a);
        server.user(seed.adminId).roleId = seed.adminRoleId;
        limbo.retryOnClick(null);
        assertTrue(waitNext(limbo) instanceof ScanActivity);
        ((AdminPermissionActivity) launch(new Intent(limbo, AdminPermissionActivity.class))).loginOnClick(null);
        assertEquals("", get("accessToken", ""));
        assertEquals(seed.adminRoleId, CompanyRoles.getAdminRole().id);
    }

    // Each limbo screen's buttons as laid out: retry once the company has a salt, then log out.
    @Test
    public void limboButtons() {
        String salt = salt();
        server.company(seed.companyId).badgeSalt = null;
        Activity limbo = next(start());
        server.company(seed.companyId).badgeSalt = salt;
        // The limbo's buttons are found by their labels, as a user sees them; retry works once the
        // server has a salt again.
        click(limbo, R.string.try_again);
        assertTrue(waitNext(limbo) instanceof ScanActivity);
        assertEquals(salt, get("salt", ""));
        for (Class<?> type : new Class<?>[]{NullBadgeSaltActivity.class, CameraPermissionActivity.class,
                CompanyDisabledActivity.class, AdminPermissionActivity.class}) {
            // Each limbo is launched with a fresh login, and logging out must clear the token and
            // remove the salt entirely.
            TestSupport.login(EMAIL, PASSWORD);
            limbo = launch(new Intent(app(), type));
            click(limbo, R.string.log_out);
            assertEquals(LoginActivity.class.getName(), shadowOf(limbo).getNextStartedActivity().getComponent().getClassName());
            assertEquals("", get("accessToken", ""));
            assertNull(get("salt", null));
        }
    }

    static void click(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, s(text), View.FIND_VIEWS_WITH_TEXT);
        // Only a Button counts, since other views can carry the same text; if none is found,
        // get(0) fails the test.
        found.removeIf(view -> !(view instanceof Button));
        found.get(0).performClick();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String s(int id, Object... args) {
        return app().getString(id, args);
    }

    static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    ScanActivity start() {
        TestSupport.login(EMAIL, PASSWORD);
        // With a login stored, the login activity forwards at once, and the scan activity it
        // starts is built and returned.
        return (ScanActivity) next(launch(new Intent(app(), LoginActivity.class)));
    }

    Activity launch(Intent intent) {
        try {
            // Stores the controller in screen, so tests can drive the lifecycle of the latest
            // activity.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return screen.setup().get();
    }

    Activity next(Activity from) {
        // Removes the next intent the activity started and builds it into a live activity.
        return launch(shadowOf(from).getNextStartedActivity());
    }

    Activity waitNext(Activity from) {
        // Used when the start follows a background call.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    String user(String name) {
        // Adds a company user with no role and returns the new id.
        return server.addUser(seed.companyId, name, name + "@acme.test", "secret9", null);
    }

    String salt() {
        return server.company(seed.companyId).badgeSalt;
    }

    static String badge(String salt, String id) {
        try {
            return AESCrypt.encrypt(salt, id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // A salt whose badges the company's salt does not open.
    String otherSalt(String id) {
        String other = salt();
        for (int n = 0; opens(salt(), badge(other, id)); n++)
            other = "salt" + n;
        return other;
    }

    static boolean opens(String salt, String badge) {
        try {
            // Counts as not opening when decryption throws or yields an empty string.
            return !AESCrypt.decrypt(salt, badge).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    static void scan(ScanActivity a, String text) {
        Badges.scan(a, text);
        // success_overlay is the result panel; badBadges shows it appears for invalid reads too.
        waitFor(() -> a.success_overlay.getVisibility() == VISIBLE);
    }

    static int lastTone() {
        var tones = ShadowToneGenerator.getPlayedTones();
        // The type of the most recent tone played; the list must not be empty.
        return tones.get(tones.size() - 1).type();
    }

    static Camera.CameraInfo facing(int facing) {
        var info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    static int[] gradient(View view) {
        // Each view must have a GradientDrawable background, or the cast fails.
        return ((GradientDrawable) view.getBackground()).getColors();
    }

    static AlertDialog shown(int message) {
        AlertDialog[] found = {null};
        // Scans every shown dialog on each poll and keeps the last showing AlertDialog whose
        // message matches.
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d instanceof AlertDialog && s(message).equals(text(d.findViewById(android.R.id.message))))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }

    static EditText field(Dialog d, int id) {
        return (EditText) d.findViewById(id);
    }

    static AlertDialog adminLogin(String email, String password) {
        // Fills the most recent dialog, so the admin login dialog must be the latest one shown.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        field(d, R.id.admin_email).setText(email);
        field(d, R.id.admin_password).setText(password);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    static void refusal(Dialog d, String message) {
        TextView error = (TextView) d.findViewById(R.id.admin_login_error);
        // Waits for the error label to show this exact message, then checks that the dialog was
        // not dismissed.
        waitFor(() -> error.getVisibility() == VISIBLE && message.equals(text(error)));
        assertTrue(d.isShowing());
    }

    // The page as a camera sees it from a few distances: zxing misses some codes at some scales.
    static String qr(Bitmap page) {
        for (int scale = 2; scale < 6; scale++) {
            Bitmap seen = Bitmap.createScaledBitmap(page, page.getWidth() * 2 / scale, page.getHeight() * 2 / scale, true);
            int w = seen.getWidth(), h = seen.getHeight();
            int[] pixels = new int[w * h];
            seen.getPixels(pixels, 0, w, 0, 0, w, h);
            try {
                return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
            } catch (Exception farther) {
            }
        }
        throw new AssertionError("no QR code on the page");
    }

    // The device's print service.
    @Implements(PrintManager.class)
    public static class PrintSpy {
        /**
         * Static, so it holds the adapter from the latest print call.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // No print job is created; the test drives the adapter itself.
            adapter = documentAdapter;
            return null;
        }
    }

    // Robolectric has no PDF writer: each page is drawn on a white bitmap.
    @Implements(PdfDocument.class)
    public static class PdfPages {
        /**
         * Static, so pages from every document started in this class collect here.
         */
        static final List<Bitmap> pages = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // A white bitmap the size of the page; the Page is built by reflection around a Canvas
            // on it, so the app's drawing lands in the bitmap.
            Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            pages.add(page);
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, new Canvas(page)), ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        /**
         * The bitmap already holds the page, so finishing, writing and closing have nothing to do.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {}

        @Implementation
        protected void writeTo(OutputStream out) {}

        @Implementation
        protected void close() {}
    }
}
