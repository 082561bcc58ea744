package com.lordabex.timeclock.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.lordabex.timeclock.helpers.ProgressDialogInstance;

/**
 * Base of every screen. The progress dialog belongs to this activity, since a dialog needs the
 * activity's window rather than the application context. The action bar's up arrow closes the
 * screen.
 */
public class SioActivity extends AppCompatActivity {
    protected ProgressDialogInstance progressDialogInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialogInstance = new ProgressDialogInstance(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity goes would leak its window.
        progressDialogInstance.dismiss();
        super.onDestroy();
    }
}
