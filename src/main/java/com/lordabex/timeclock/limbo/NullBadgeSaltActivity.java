/*
 * Limbo screen shown when the company has no badge salt, offering two ways out. Retry fetches the
 * company again and moves on only if it now has a salt. Generate first requires an admin login
 * through AdminLoginHelper and then asks the API to create badges. Both paths store the company
 * data and then its version stamps before clearing the stack to the scan screen.
 */
package com.lordabex.timeclock.limbo;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lordabex.Callback;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.timeclock.MyApplication;
import com.lordabex.timeclock.R;
import com.lordabex.timeclock.ScanActivity;
import com.lordabex.timeclock.helpers.AdminLoginHelper;
import com.lordabex.timeclock.helpers.IntentHelper;
import com.lordabex.timeclock.models.CompanyData;
import com.lordabex.timeclock.models.LastUpdatedAtData;

import retrofit2.Response;

public class NullBadgeSaltActivity extends BaseLimboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.limbo_null_badge_salt);
    }

    public void retryOnClick(View view) {
        progressDialogInstance.show();
        ((MyApplication)getApplication()).getApi().companyMy("", getCompanyCallback());
    }

    public void generateOnClick(View view) {
        (new AdminLoginHelper(this, getAdminLoginSuccessCallback())).show();
    }

    private AdminLoginHelper.SuccessCallback getAdminLoginSuccessCallback() {
        return new AdminLoginHelper.SuccessCallback() {
            @Override
            public void onSuccess() {
                // The progress dialog is shown only here, after the admin check, and stays up
                // until the create-badges callback answers.
                progressDialogInstance.show();
                ((MyApplication)getApplication()).getApi().companyCreateBadges(getCreateBadgeCallback());
            }
        };
    }

    private Callback<CreateCompanyResponse> getCompanyCallback() {
        return new Callback<CreateCompanyResponse>() {
            @Override
            public void onResponse(Response<CreateCompanyResponse> response) {
                progressDialogInstance.dismiss();
                // Only continue once the company has a badge salt.
                CreateCompanyResponse companyResponse = response.body();
                // A missing salt leaves the user on this screen with nothing saved, so they can
                // retry or generate badges.
                boolean hasSaltField = companyResponse.companies.badge_salt != null;
                if (hasSaltField) {
                    // Company data is saved before its version stamps, so the stamps never move
                    // ahead of data that was not stored.
                    CompanyData.saveNewData(companyResponse.companies);
                    LastUpdatedAtData.saveNewData(companyResponse.companies, companyResponse.meta.last_updated_at);
                    IntentHelper.goToAndClearStack(NullBadgeSaltActivity.this, ScanActivity.class);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                progressDialogInstance.dismiss();
            }
        };
    }

    private Callback<CreateCompanyResponse> getCreateBadgeCallback() {
        return new Callback<CreateCompanyResponse>() {

            @Override
            public void onResponse(Response<CreateCompanyResponse> response) {
                progressDialogInstance.dismiss();
                CreateCompanyResponse companyResponse = response.body();
                // Unlike retry, this path saves without checking the salt, because the server has
                // just been asked to create badges.
                CompanyData.saveNewData(companyResponse.companies);
                LastUpdatedAtData.saveNewData(companyResponse.companies, companyResponse.meta.last_updated_at);
                IntentHelper.goToAndClearStack(NullBadgeSaltActivity.this, ScanActivity.class);
                // The toast uses the application context because this activity is being cleared
                // from the stack at the same moment.
                Toast.makeText(getApplicationContext(), getString(R.string.barcodes_for_the_entire_company), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Throwable t) {
                progressDialogInstance.dismiss();
            }
        };
    }
}
