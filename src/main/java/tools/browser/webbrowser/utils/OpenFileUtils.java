/*
 * Helpers for downloaded files: getFileType sorts a MIME type into a coarse kind name, and
 * openAndroidFile hands a local file to whichever app views that type. The two do not call each
 * other.
 */
package tools.browser.webbrowser.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.yanzhenjie.permission.AndPermission;

import java.io.File;

public class OpenFileUtils {

    /**
     * The kind of file a MIME type names: audio, video, image, doc, apk, mht or other.
     */
    public static String getFileType(String mimeType) {
        // A null MIME type falls through to other rather than throwing.
        if (mimeType == null)
            return "other";
        if (mimeType.startsWith("audio/"))
            return "audio";
        if (mimeType.startsWith("video/"))
            return "video";
        if (mimeType.startsWith("image/"))
            return "image";
        // Exact matches run after the prefix checks; the order only matters for the later contains
        // tests.
        if (mimeType.equals("application/vnd.android.package-archive"))
            return "apk";
        if (mimeType.equals("message/rfc822") || mimeType.equals("multipart/related"))
            return "mht";
        // Word, Excel and PowerPoint types are found by substring, so
        // application/vnd.openxmlformats-officedocument.wordprocessingml.document is doc through
        // officedocument. message/rfc822 was caught above as mht before this text/ check.
        if (mimeType.startsWith("text/") || mimeType.equals("application/pdf") || mimeType.contains("msword")
                || mimeType.contains("officedocument") || mimeType.contains("ms-excel") || mimeType.contains("ms-powerpoint"))
            return "doc";
        return "other";
    }

    /**
     * Opens the file in an app that views its MIME type.
     */
    public static void openAndroidFile(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // AndPermission.getFileUri turns the path into a URI another app can be granted read
        // access to.
        intent.setDataAndType(AndPermission.getFileUri(context, new File(path)), mimeType);
        // The read grant lets the viewer open that URI, and NEW_TASK is required when context is
        // not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // With no app for the type, the exception is swallowed and nothing visible happens.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
