/*
 * Limbo screen shown when the signed-in user lacks the needed permission, with a message that
 * names the app. Login logs out and returns to the login screen with a cleared back stack. Retry
 * shows the inherited progress dialog, asks the profile API for the user's role, and goes to the
 * scan screen only when that role can manage the company and users.
 */
package com.lordabex.timeclock.limbo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordabex.Callback;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.timeclock.LoginActivity;
import com.lordabex.timeclock.Logout;
import com.lordabex.timeclock.MyApplication;
import com.lordabex.timeclock.R;
import com.lordabex.timeclock.ScanActivity;
import com.lordabex.timeclock.helpers.IntentHelper;

import retrofit2.Response;

public class AdminPermissionActivity extends BaseLimboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.limbo_admin_permission);

        TextView errorView = (TextView) findViewById(R.id.error);
        errorView.setText(getString(R.string.view_board_permission, getString(R.string.app_name_timeclock)));
    }

    public void loginOnClick(View view) {
        // The false flag here differs from the true passed by the shared logout handler in the
        // base class.
        Logout.logout(this, false);
        IntentHelper.goToAndClearStack(this, LoginActivity.class);
    }

    public void retryOnClick(View view) {
        progressDialogInstance.show();
        ((MyApplication)getApplication()).getApi().usersMyProfile(null, "role", getCallback());
    }

    private Callback<CreateUserResponse> getCallback() {
        return new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {
                progressDialogInstance.dismiss();
                boolean hasPermission = response.body().users.roles.manage_company_and_users;

                // Without the permission the dialog is already hidden and the user stays here to
                // retry or log in.
                if (hasPermission) {
                    IntentHelper.goToAndClearStack(AdminPermissionActivity.this, ScanActivity.class);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed request only hides the dialog, so the user can press retry again.
                progressDialogInstance.dismiss();
            }
        };
    }
}
