/*
 * Small shared helpers: Bitmap to PNG bytes and back, the night-mode preference read, and a
 * human-readable byte size.
 */
package tools.browser.webbrowser.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import tools.browser.webbrowser.R;

public class Utils {

    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Returns null for empty bytes.
     */
    public static Bitmap Bytes2Bitmap(byte[] b) {
        // An empty array gives null here; bytes that cannot be decoded also give null from
        // BitmapFactory, so callers must handle null either way.
        if (b.length == 0)
            return null;
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    public static boolean isNightMode(Context context) {
        // Reads the same preferences file that BrowsingTest checks under night_mode, defaulting to
        // off.
        return context.getSharedPreferences(context.getString(R.string.pref_file_name), Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.pref_key_night_mode), false);
    }

    /**
     * A byte count with its unit: 512 gives "512B", 1536 gives "1.50KB".
     */
    public static String getPrintSize(long size) {
        // Below 1 KiB the raw count is printed with no decimals, negatives included, so -5 gives
        // "-5B".
        if (size < 1024)
            return size + "B";
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int i = 0;
        // Units stop at GB: 2 TiB divides down to 2048 GB and prints "2048.00GB".
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        // Locale.US keeps a dot as the decimal separator whatever the device language.
        return String.format(Locale.US, "%.2f%s", value, units[i]);
    }
}
