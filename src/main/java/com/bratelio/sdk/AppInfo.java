package com.bratelio.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * App and device details sent with every request. They are read once, by the first getInstance
 * call, and the Context is not kept.
 */
final class AppInfo {

    private static AppInfo instance;

    final String packageName;
    final String appVersion;
    final String language;
    final String country;
    final String apiLevel;

    private AppInfo(Context context) {
        packageName = context.getPackageName();

        // An unknown package (not expected for the app itself) sends an empty version.
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        appVersion = version;

        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();
        apiLevel = String.valueOf(Build.VERSION.SDK_INT);
    }

    static synchronized AppInfo getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfo(context);
        }
        return instance;
    }

}
