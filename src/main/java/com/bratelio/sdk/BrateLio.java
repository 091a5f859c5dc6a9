package com.bratelio.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

/**
 * The SDK's public entry. The app's Application calls start once, and the other calls can come
 * any time after.
 */
public final class BrateLio {

    /**
     * onShow(true) comes when the dialog shows. Then exactly one of onClick, with the picked number
     * of stars, or onClose, when the dialog closes without a pick, follows.
     */
    public interface RateDialogListener {
        void onShow(boolean b);

        void onClose();

        void onClick(int i);
    }

    /**
     * Runs the SDK setup with the application context.
     */
    public static void start(Context context) {
        Context appContext = context.getApplicationContext();
        Starter.getInstance().start(appContext != null ? appContext : context);
    }

    /**
     * Returns the value of the promote item under name, else defValue.
     */
    public static String getConfig(Context context, String name, String defValue) {
        return Storage.getStoredString(context, name, defValue);
    }

    /**
     * Shows a five-star dialog. A pick by the user closes it at once.
     */
    public static void showRateDialog(Activity activity, final RateDialogListener listener) {
        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);

        // The stars need wrap_content width, or the bar stretches beyond five.
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Rate this app")
            .setView(layout)
            .create();

        // Set by a pick, so the dismiss that follows it does not also call onClose.
        final boolean[] picked = new boolean[1];

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (fromUser) {
                    picked[0] = true;
                    dialog.dismiss();
                    listener.onClick((int) rating);
                }
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                listener.onShow(true);
            }
        });

        // Cancel and back also end in a dismiss, so this covers every close without a pick.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!picked[0]) {
                    listener.onClose();
                }
            }
        });

        dialog.show();
    }

    /**
     * Records the click and opens the app's store page.
     */
    public static void clickToRate(Activity activity) {
        Storage.getPrefs(activity).setRateClick("yes");

        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

}
