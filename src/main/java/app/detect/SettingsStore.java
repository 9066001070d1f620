/*
 * Opens a fixed-name preferences file through PrefsFileStore, handing it a fixed list of key
 * names, and reads one value from it.
 */
package app.detect;

import android.content.Context;

/**
 * Preferences file with a fixed name and set of keys.
 */
public class SettingsStore extends PrefsFileStore {
    public static final String prefsName2 = StringDecoder.decode("");

    /**
     * valueKey is looked up on its own; nothing shown here requires it to be one of the entries in
     * keys.
     */
    public static final String valueKey = StringDecoder.decode("");
    public static final String[] keys = new String[]{
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode("")
    };

    public SettingsStore(Context context) {
        super(context, prefsName2, keys);
    }

    /**
     * Returns null rather than an empty string when the key is absent, so callers can tell a
     * missing value from a stored one.
     */
    public String getStoredValue() {
        if (containsKey(valueKey)) return getValue(valueKey);
        else return null;
    }
}
