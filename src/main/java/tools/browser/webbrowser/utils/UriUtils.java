package tools.browser.webbrowser.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtils {

    public static final UriUtils INSTANCE = new UriUtils();

    /**
     * The file path of the image picked in data, from a file: or content: URI; null when it has
     * none.
     */
    public String getImagePath(Context context, Intent data) {
        Uri uri = data.getData();
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }
}
