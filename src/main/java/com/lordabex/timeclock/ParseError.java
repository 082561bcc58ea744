package com.lordabex.timeclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lordabex.ApiException;
import com.lordabex.SendModels;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;
import com.lordabex.timeclock.limbo.AdminPermissionActivity;
import com.lordabex.timeclock.limbo.CompanyDisabledActivity;

/**
 * Every failed call passes through here. Each error is logged; the two that no screen can fix on
 * its own move the app: a 401 (the stored tokens no longer work) back to the login screen, and a
 * 403 to the limbo screen for a disabled company or a missing admin permission.
 */
public class ParseError {
    private ParseError() {}

    public static void parse(Context context, Throwable t) {
        SimpleAmazonLogs.addLog("Error in " + context.getClass().getSimpleName() + ": " + describe(t));

        if (!(t instanceof ApiException)) {
            return;
        }
        ApiException exception = (ApiException) t;
        if (exception.code == 401) {
            tokenFailure(context);
        } else if (exception.code == 403) {
            error403(context, exception.error403());
        }
    }

    private static String describe(Throwable t) {
        String text = t.getClass().getSimpleName() + " " + t.getMessage();
        if (t instanceof ApiException) {
            text = "HTTP " + ((ApiException) t).code + " " + t.getMessage();
        }
        if (t.getCause() != null && t.getCause() != t) {
            text += " (" + t.getCause().getMessage() + ")";
        }
        return text;
    }

    /**
     * Only stored tokens can expire. A 401 while none is stored (a refused login, the temporary
     * token of company creation) is left to the screen, as is a second 401 arriving after the
     * first has logged out.
     */
    private static void tokenFailure(Context context) {
        if (PreferenceHelper.get("accessToken", "").isEmpty()) {
            return;
        }
        SimpleAmazonLogs.addLog("Login expired - log out");
        Logout.logout(context, true);
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("token_failure", true);
        goTo(context, intent);
    }

    /**
     * A 403 body names the company and the user the server refused.
     */
    private static void error403(Context context, SendModels.Error403 error) {
        if (error == null) {
            return;
        }
        if (error.company != null && error.company.disabled) {
            SimpleAmazonLogs.addLog("Company disabled");
            goTo(context, new Intent(context, CompanyDisabledActivity.class));
        } else if (error.user != null && error.user.roles != null && !error.user.roles.manage_company_and_users) {
            SimpleAmazonLogs.addLog("User lacks manage_company_and_users");
            goTo(context, new Intent(context, AdminPermissionActivity.class));
        }
    }

    /**
     * Opens the screen on a new, cleared task. The context need not be an activity; when it is,
     * it finishes.
     */
    private static void goTo(Context context, Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
