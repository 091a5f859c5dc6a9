package com.bratelio.sdk;

import android.content.Context;

/**
 * Prepares the app details and the device uuid before the requests read them.
 */
final class Initializer {

    private static Initializer instance;

    static synchronized Initializer getInstance() {
        if (instance == null) {
            instance = new Initializer();
        }
        return instance;
    }

    void init(Context context) {
        AppInfo.getInstance(context);
        Storage.getPrefs(context).getUuid();
    }

}
