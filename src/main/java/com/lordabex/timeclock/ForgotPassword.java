package com.lordabex.timeclock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lordabex.ApiException;
import com.lordabex.Callback;
import com.lordabex.timeclock.activities.SioActivity;

import retrofit2.Response;

/**
 * Asks the server to mail a password-reset link. On success it returns RESULT_OK with the
 * "email" extra, which LoginActivity shows in its dialog and puts in its email field.
 */
public class ForgotPassword extends SioActivity {
    EditText emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.forgot_password));

        emailText = (EditText) findViewById(R.id.email);
        // LoginActivity passes the address only when one was typed there.
        String email = getIntent().getStringExtra("email");
        if (email != null) {
            emailText.setText(email);
        }
    }

    public void sendOnClick(View view) {
        SoundPlayer.playSound(2, this);
        String email = emailText.getText().toString().trim();
        if (email.isEmpty()) {
            emailText.setError(getString(R.string.required));
            emailText.requestFocus();
            return;
        }
        progressDialogInstance.show();
        ((MyApplication) getApplication()).getApi().passwordReset(email, getPasswordResetCallback(email));
    }

    private Callback<Object> getPasswordResetCallback(final String email) {
        return new Callback<Object>() {
            @Override
            public void onResponse(Response<Object> response) {
                progressDialogInstance.dismiss();
                Intent data = new Intent();
                data.putExtra("email", email);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                progressDialogInstance.dismiss();
                ParseError.parse(ForgotPassword.this, t);
                // An unknown address is said on the field; anything else asks to try again.
                if (t instanceof ApiException && ((ApiException) t).code == 404) {
                    emailText.setError(getString(R.string.no_account_with_this_email));
                    emailText.requestFocus();
                } else {
                    showAlertDialog(getString(R.string.error), getString(R.string.please_try_again));
                }
            }
        };
    }

    private void showAlertDialog(String title, String text) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.back), null);
        builder.create().show();
    }
}
