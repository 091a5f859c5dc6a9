/*
 * Thin static wrapper that returns the given context's package name unchanged.
 */
package tools.browser.webbrowser.utils;

import android.content.Context;

public class AppUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
