/*
 * Shows and hides one blocking, indeterminate spinner dialog. show replaces the dialog field, so
 * dismiss closes only the most recent dialog.
 */
package com.bratelio.sdk;

import android.app.ProgressDialog;
import android.content.Context;

final class ProgressHelper {

    ProgressDialog dialog;

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    public void show(Context context, String msg) {
        dialog = new ProgressDialog(context);

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back presses and outside touches cannot close the dialog, so dismiss is the only way it
        // goes away.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(msg);

        // show can throw when the context's window is gone; the error is dropped and the dialog
        // stays hidden.
        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

}
