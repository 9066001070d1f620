/*
 * Copies three strings from a TextSource when it is constructed and writes them to a JSON object
 * under three fixed keys. A null field is left out of the JSON, so the object can hold anywhere
 * from zero to three entries.
 */
package app.detect;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppMetadata {

    public static final String KEY_IDENTIFIER = StringDecoder.decode("DB483D8AF8D5185590");
    public static final String KEY_LABEL = StringDecoder.xorWithKey(StringDecoder.hexToBytes("D7433D91F6F80E71"));
    public static final String KEY_TOKEN = StringDecoder.xorWithKey(StringDecoder.hexToBytes("DC4F379FF2CE0C6E9DF9F70381"));
    public final String identifier;
    public final String label;
    public final String token;

    /**
     * Each value is read from the source once, at construction.
     */
    public AppMetadata(TextSource textSource) {
        identifier = textSource.getName();
        label = textSource.getLabel();
        token = textSource.getValue();
    }

    /**
     * Builds a new object on each call. Example: with label null, the result has only the
     * identifier and token keys.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject mJson = new JSONObject();

        if (identifier != null) {
            mJson.put(KEY_IDENTIFIER, identifier);
        }

        if (label != null) {
            mJson.put(KEY_LABEL, label);
        }

        if (token != null) {
            mJson.put(KEY_TOKEN, token);
        }

        return mJson;
    }
}
