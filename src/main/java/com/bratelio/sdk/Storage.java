/*
 * Holds process-wide Preferences and SharedStore instances, each created lazily from the first
 * Context passed in; later contexts are ignored. The other two methods are shortcuts onto those
 * instances.
 */
package com.bratelio.sdk;

import android.content.Context;

final class Storage {

    private static Preferences prefs;
    private static SharedStore store;

    /**
     * Synchronized so that concurrent first calls share one instance instead of each creating its
     * own.
     */
    static synchronized Preferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = new Preferences(context);
        }
        return prefs;
    }

    public static String getStoredString(Context context, String name, String defValue) {
        return getStore(context).getString(name, defValue);
    }

    public static void saveInstallReferrer(Context context, String referrerUrl, long referrerClickTime, long installTime, boolean instantLaunched) {
        getPrefs(context).saveInstallReferrer(referrerUrl, referrerClickTime, installTime, instantLaunched);
    }

    static synchronized SharedStore getStore(Context context) {
        if (store == null) {
            store = new SharedStore(context);
        }
        return store;
    }

}
