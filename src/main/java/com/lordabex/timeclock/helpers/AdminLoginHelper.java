package com.lordabex.timeclock.helpers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lordabex.Callback;
import com.lordabex.models.Token;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;
import com.lordabex.timeclock.MyApplication;
import com.lordabex.timeclock.R;
import com.lordabex.timeclock.SelectedColorManager;

import retrofit2.Response;

/**
 * Asks for an admin's email and password before an admin-only screen or action. The credentials
 * are checked with a token grant whose user must have manage_company_and_users; the token it
 * returns is thrown away, so the tokens the kiosk runs on stay as they are. The dialog stays up
 * until a good check, and says what went wrong in its own error line.
 */
public class AdminLoginHelper {
    public interface SuccessCallback {
        void onSuccess();
    }

    private static final String REFUSED_CREDENTIALS = "The access token was revoked";

    private final Activity activity;
    private final SuccessCallback successCallback;

    private AlertDialog dialog;
    private EditText emailText, passwordText;
    private TextView errorText;

    public AdminLoginHelper(Activity activity, SuccessCallback successCallback) {
        this.activity = activity;
        this.successCallback = successCallback;
    }

    public void show() {
        View layout = activity.getLayoutInflater().inflate(R.layout.admin_login, null);
        emailText = layout.findViewById(R.id.admin_email);
        passwordText = layout.findViewById(R.id.admin_password);
        errorText = layout.findViewById(R.id.admin_login_error);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.scan_admin_login));
        builder.setView(layout);
        builder.setCancelable(true);
        builder.setNegativeButton(activity.getString(R.string.back), null);
        // The click listener is set after show(), so a failed check does not close the dialog.
        builder.setPositiveButton(activity.getString(R.string.log_in), null);
        dialog = builder.create();
        dialog.show();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SelectedColorManager scm = new SelectedColorManager(preferences.getInt("colorTheme", 3), false);
        int buttonColor = activity.getResources().getColor(scm.getColor1());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(buttonColor);
        Button loginButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        loginButton.setTextColor(buttonColor);
        loginButton.setOnClickListener(getLoginClickListener());
    }

    private View.OnClickListener getLoginClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCredentials();
            }
        };
    }

    /**
     * Only the first empty field is flagged, email before password.
     */
    private void checkCredentials() {
        String email = emailText.getText().toString().trim();
        String password = passwordText.getText().toString();
        errorText.setVisibility(View.GONE);
        if (email.isEmpty()) {
            emailText.setError(activity.getString(R.string.required));
            emailText.requestFocus();
        } else if (password.isEmpty()) {
            passwordText.setError(activity.getString(R.string.required));
            passwordText.requestFocus();
        } else {
            // One check at a time: the button waits for the answer.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            MyApplication application = (MyApplication) activity.getApplication();
            application.getApi().getTokens(email, password, "executive", getTokenCallback());
        }
    }

    private Callback<Token> getTokenCallback() {
        return new Callback<Token>() {
            @Override
            public void onResponse(Response<Token> response) {
                // The screen may have gone while the check ran; its dialog went with it.
                if (activity.isFinishing()) {
                    return;
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                Token token = response.body();
                boolean isAdmin = token != null && token.user != null && token.user.roles != null
                        && token.user.roles.manage_company_and_users;
                if (!isAdmin) {
                    SimpleAmazonLogs.addLog("Admin login refused - no permission");
                    showError(activity.getString(R.string.view_board_permission, activity.getString(R.string.app_name_timeclock)));
                    return;
                }
                SimpleAmazonLogs.addLog("Admin login");
                dialog.dismiss();
                successCallback.onSuccess();
            }

            @Override
            public void onFailure(Throwable t) {
                // Not handed to ParseError: a mistyped admin password is a 401 too, and must not
                // log the kiosk out.
                if (activity.isFinishing()) {
                    return;
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                SimpleAmazonLogs.addLog("Admin login failed - " + t.getMessage());
                if (REFUSED_CREDENTIALS.equals(t.getMessage())) {
                    showError(activity.getString(R.string.invalid_username_or_password));
                } else {
                    showError(activity.getString(R.string.please_try_again));
                }
            }
        };
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
