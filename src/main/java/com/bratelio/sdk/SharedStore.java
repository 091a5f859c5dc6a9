package com.bratelio.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the "bratelio_store" file, which holds the promote items by name. Writes use apply().
 */
final class SharedStore {

    private final SharedPreferences prefs;

    SharedStore(Context context) {
        prefs = context.getSharedPreferences("bratelio_store", Context.MODE_PRIVATE);
    }

    public synchronized void putString(String name, String value) {
        prefs.edit().putString(name, value).apply();
    }

    public synchronized String getString(String name, String defValue) {
        return prefs.getString(name, defValue);
    }

}
