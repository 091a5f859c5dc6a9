package com.bratelio.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Logcat output of the SDK, off until a promote reply turns it on.
 */
final class SdkLog {

    private static final String TAG = "BrateLio";

    private static volatile boolean enabled;

    /**
     * Turns logging off, so each start waits for its own reply.
     */
    static void init() {
        enabled = false;
    }

    static void setEnabled(Context context, boolean value) {
        enabled = value;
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
