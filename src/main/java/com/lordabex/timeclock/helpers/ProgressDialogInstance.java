/*
 * Keeps a single progress dialog for one context so callers can show and hide it many times. The
 * first show builds a non-cancellable dialog with a custom layout and a transparent window, and
 * later shows reuse that same instance.
 */
package com.lordabex.timeclock.helpers;

import android.app.ProgressDialog;
import android.content.Context;

import com.lordabex.timeclock.R;

public class ProgressDialogInstance {
    Context context;
    ProgressDialog progressDialog;

    public ProgressDialogInstance(Context applicationContext) {
        this.context = applicationContext;
    }

    public void show() {
        if (progressDialog == null) {
            progressDialog = showNewProgressDialog();
        }
        else {
            progressDialog.show();
        }
    }

    public void dismiss() {
        // Calling dismiss before any show does nothing, because the dialog is only created on the
        // first show.
        if (progressDialog == null) return;

        progressDialog.dismiss();
    }

    private ProgressDialog showNewProgressDialog() {
        // ProgressDialog.show both builds and displays the dialog, so the layout and window
        // settings below are applied after it is already visible.
        final ProgressDialog dialog = ProgressDialog.show(context, null, null);
        dialog.setContentView(R.layout.progress);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }
}
