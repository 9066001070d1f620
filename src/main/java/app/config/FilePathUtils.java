/*
 * Tries to turn a content or document Uri into a filesystem path. getFilePath picks a strategy by
 * document authority or Uri scheme: some ids map straight to a path, others become a query through
 * getDataColumn for the "_data" column. Anything it cannot resolve gives null.
 */
package app.config;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

public class FilePathUtils {
    /**
     * Returns the "_data" value of the first matching row, or null when the query gives no cursor
     * or no rows; the cursor is closed on every exit.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] projection = {"_data"};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws when the provider has no "_data" column; the
                    // catch below closes the cursor and rethrows.
                    String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    cursor.close();
                    return path;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    @SuppressLint({"NewApi"})
    public static String getFilePath(Context context, Uri uri) {
        // Document Uris are matched by authority; a document Uri from any other provider falls
        // through to null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                // Only the primary volume is mapped, e.g. id primary:DCIM/a.jpg gives the external
                // storage directory plus /DCIM/a.jpg; other volumes give null.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // A raw: id carries the file's path itself; any other id must be numeric to be
                // looked up, so a prefixed one such as msf:42 gives null.
                String id = DocumentsContract.getDocumentId(uri);
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                }
                if (!TextUtils.isDigitsOnly(id)) {
                    return null;
                }
                return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue()), null, null);
            } else if (isMediaDocument(uri)) {
                String[] parts = DocumentsContract.getDocumentId(uri).split(":");
                String type = parts[0];
                Uri contentUri = null;
                // An id such as image:42 queries the image collection with _id=42; a type other
                // than image, video or audio gives null.
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri == null) {
                    return null;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{parts[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Other content Uris are queried directly for their "_data" column.
            return getDataColumn(context, uri, null, null);
        } else {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                // A file Uri already holds the path.
                return uri.getPath();
            }
        }
        return null;
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
