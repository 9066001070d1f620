package utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Reads the file a picker returned.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** The Uri of the picked file, or null when the result carries none. */
    public static Uri getFileUri(Context context, Intent data) {
        return data == null ? null : data.getData();
    }
}
