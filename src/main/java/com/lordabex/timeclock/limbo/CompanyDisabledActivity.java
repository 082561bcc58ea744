/*
 * Limbo screen shown when the company is disabled, with a title built from the generic
 * disabled-item text. Retry calls the API's ok endpoint and goes to the scan screen when it
 * answers, or only hides the progress dialog on failure.
 */
package com.lordabex.timeclock.limbo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordabex.Callback;
import com.lordabex.timeclock.MyApplication;
import com.lordabex.timeclock.R;
import com.lordabex.timeclock.ScanActivity;
import com.lordabex.timeclock.helpers.IntentHelper;

import retrofit2.Response;

public class CompanyDisabledActivity extends BaseLimboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.limbo_company_disabled);

        TextView errorView = (TextView) findViewById(R.id.error_title);
        String message = getString(R.string.disabled_item, getString(R.string.company));
        errorView.setText(message);
    }

    public void retryOnClick(View view) {
        progressDialogInstance.show();
        ((MyApplication)getApplication()).getApi().ok(getOkCallback());
    }

    private Callback<Object> getOkCallback() {
        return new Callback<Object>() {
            @Override
            public void onResponse(Response<Object> response) {
                progressDialogInstance.dismiss();
                // The body is not inspected: reaching onResponse is enough to leave this screen.
                IntentHelper.goToAndClearStack(CompanyDisabledActivity.this, ScanActivity.class);
            }

            @Override
            public void onFailure(Throwable t) {
                progressDialogInstance.dismiss();
            }
        };
    }
}
