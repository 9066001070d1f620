/*
 * Wraps a PrefsFileStore under a fixed file name. New values are written under a digest of their
 * key, while values stored under the plain key can still be read. hashKey turns a key into the
 * Base64 text of the digest of its UTF-8 bytes. putValue always stores under that form, and
 * getValue looks for it first and falls back to the plain key. The constructor passes
 * BLOCKED_NAMES to the parent, deletes a leftover file from the app's data directory and removes
 * one hashed entry, in that order.
 */
package app.detect;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import kotlin.text.Charsets;

public class LocalCache extends PrefsFileStore {
    public static final String STORE_FILE = StringDecoder.decode("FB6E1B90FEEB255087DDC607F6D7F3044020F737454A1A85D1630282117E9DB3C35521ADD2F3142D97E5BB68");

    public static final String CACHE_DIR = StringDecoder.xorWithKey(StringDecoder.hexToBytes("EE47358BF2DF234FA4"));

    /**
     * Passed unchanged to the PrefsFileStore constructor, which decides how they are used. The
     * entries differ from each other only in a few hex digits.
     */
    public static final String[] BLOCKED_NAMES = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934C9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F94934C9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D96934C9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F96934C9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94914C9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F94914C9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D96914C9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F96914C9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F96914C9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934CA")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F94934CA")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D96934CA")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F96934CA")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94914CA")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F94914CA")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D96914CA")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F96914CA")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F96914CA")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934CB")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F94934CB")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D96934CB")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F96934CB")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94914CB")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F94914CB")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D96914CB")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F96914CB")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F96914CB")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934CC")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F94934CC")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D96934CC")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F96934CC")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94914CC")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F94914CC")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D96914CC")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F96914CC")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F96914CC"))
    };

    /**
     * Uses the same digest name and Base64 flag as EventQueue.sha256Base64, so a given key always
     * maps to the same stored name from one run to the next.
     */
    public static String hashKey(final String key) {
        try {
            return Base64.encodeToString(
                    MessageDigest
                            .getInstance(StringDecoder.decode("E96E18D5A5894A"))
                            .digest(key.getBytes(Charsets.UTF_8)),
                    Base64.NO_WRAP
            );
        } catch (Exception e) {
        }
        // If the digest cannot be computed, the plain key is returned, so the value is stored
        // under the name that the getValue fallback already checks.
        return key;
    }

    public LocalCache(final Context context) {
        // The parent must be set up before deleteLegacyFile reads the inherited dirPath and before
        // removeValue touches stored entries, and Java already requires super to run first.
        super(context, StringDecoder.decode("FB6E1B90FEEB255087DDC607F6D7F3044020F737454A1A85D1630282117E9DB3C35521ADD2F3142D97E5BB68"), BLOCKED_NAMES);
        deleteLegacyFile(context);
        // removeValue is not overridden here, so the key is hashed by hand. Only the hashed name
        // is removed.
        removeValue(hashKey(StringDecoder.decode("F2472A90F2D823719DF0F134C6D3D5")));
    }

    @Override
    public void putValue(String key, String defaultValue) {
        // Writes only the hashed name and leaves any plain-key entry in place. getValue prefers
        // the hashed copy: after putValue("a", "2") over an older plain entry "a" = "1",
        // getValue("a") returns "2".
        super.putValue(hashKey(key), defaultValue);
    }

    @Override
    public boolean containsKey(String key) {
        // Delegates to getValue, so a key counts as present under either its hashed name or its
        // plain name.
        return getValue(key) != null;
    }

    // Values may be stored under the hashed key or, from older versions, the plain key.
    @Override
    public String getValue(String key) {
        final String hashKey = hashKey(key);
        // The hashed name is tested with contains, so the plain name is read only when no hashed
        // entry exists at all.
        if (prefs.contains(hashKey)) {
            return super.getValue(hashKey);
        }
        return super.getValue(key);
    }

    public final void deleteLegacyFile(final Context context) {
        try {
            // The path is the parent of the files directory, then the inherited dirPath, then two
            // decoded name parts. No separator is added here, so dirPath and the decoded parts
            // must supply any separators themselves.
            final File file = new File(context.getFilesDir().getParent() + dirPath + StringDecoder.decode("EE47358BF2DF234FA4") + StringDecoder.decode("945E3494"));
            if (file.exists()) {
                // On API 26 and later, Files.delete reports failure by throwing, and the outer
                // catch absorbs it. Older versions only get the boolean result of File.delete.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.delete(file.toPath());
                } else if (!file.delete()) {
                    new CodedException(-7774, StringDecoder.decode("F9492C94F3D25B68D4F3E639D7C2D41C5F0BD17043683BA0815926D90530CD83D34A3C"));
                }
            }
        } catch (final Exception e) {
            new CodedException(-7774, StringDecoder.decode("FF5E3A9DE7C815739AB7E720C0DFDF5B1008D934136A2CA3824E31D2083688969A543C95F8CA1D70DA"), e);
        }
    }
}
