/*
 * Keeps the SDK's small persistent values in one private SharedPreferences file: the generated
 * device id, the install referrer fields and two flags. Every public accessor is synchronized on
 * the instance, and Storage keeps one shared instance, so network callbacks and the main thread
 * contend for one lock. Unset keys read back as "", "no", 0 or false.
 */
package com.bratelio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Wraps the "bratelio_preferences" file. Writes use apply(), so they show in memory at once and
 * reach disk later.
 */
final class Preferences {

    private final SharedPreferences prefs;

    Preferences(Context context) {
        // MODE_PRIVATE restricts the file to this app's own user id.
        prefs = context.getSharedPreferences("bratelio_preferences", Context.MODE_PRIVATE);
    }

    private synchronized void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private synchronized void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private synchronized void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private synchronized String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    private synchronized boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private synchronized long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    /**
     * The first read generates a random UUID and stores it, and every later read returns that same
     * value. The lock keeps two threads from creating different ids on that first read.
     */
    public synchronized String getUuid() {
        String uuid = getString("uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            putString("uuid", uuid);
        }
        return uuid;
    }

    public synchronized void setUuid(String uuid) {
        // Null or empty input is ignored, so the id can be replaced but never cleared.
        if (!TextUtils.isEmpty(uuid)) {
            putString("uuid", uuid);
        }
    }

    /**
     * The four values go out in separate apply() calls. The method lock keeps another accessor on
     * this object from seeing only some of them.
     */
    public synchronized void saveInstallReferrer(String referrerUrl, long referrerClickTime, long installTime, boolean instantLaunched) {
        putString("install_referrer_url", referrerUrl);
        putLong("install_referrer_clicktime", referrerClickTime);
        putLong("install_time", installTime);
        putBoolean("install_instant_launched", instantLaunched);
    }

    public synchronized String getRateClick() {
        // Returns "no" until setRateClick stores another value.
        return getString("rate_click", "no");
    }

    public synchronized void setRateClick(String value) {
        putString("rate_click", value);
    }

    public synchronized String getInstallReferrerUrl() {
        return getString("install_referrer_url", "");
    }

    public synchronized long getInstallReferrerClickTime() {
        return getLong("install_referrer_clicktime");
    }

    public synchronized long getInstallTime() {
        return getLong("install_time");
    }

    public synchronized boolean isInstantLaunched() {
        return getBoolean("install_instant_launched");
    }

    public synchronized boolean isInstallReferrerSent() {
        // Stays false until markInstallReferrerSent is called; nothing here sets it back.
        return getBoolean("install_referrer_sended");
    }

    public synchronized void markInstallReferrerSent() {
        putBoolean("install_referrer_sended", true);
    }

}
