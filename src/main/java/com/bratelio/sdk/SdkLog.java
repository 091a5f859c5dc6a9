package com.bratelio.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Logcat output of the SDK, off until a promote reply turns it on. The flag is also kept under
 * "log_enabled" in the "bratelio_preferences" file.
 */
final class SdkLog {

    private static final String TAG = "BrateLio";

    private static volatile boolean enabled;

    /**
     * Turns logging off. The kept flag is not read, so each start waits for its own reply.
     */
    static void init() {
        enabled = false;
    }

    static void setEnabled(Context context, boolean value) {
        enabled = value;
        context.getSharedPreferences("bratelio_preferences", Context.MODE_PRIVATE)
            .edit().putBoolean("log_enabled", value).apply();
    }

    static void log(String msg) {
        if (enabled) {
            Log.i(TAG, msg);
        }
    }

    static void logError() {
        if (enabled) {
            Log.e(TAG, "promote request failed");
        }
    }

}
