/*
 * Turns the details of a SecurityConfig into a flat JSONObject with type, names, message and
 * status keys. toJsonObject reads each value from config.getDetails() and splits the names array
 * into a first value and a JSONArray of the rest. A null message or status is replaced with a
 * default built by StringDecoder.
 */
package app.detect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayloadBuilder {

    public static final String KEY_TYPE = StringDecoder.decode("DB5629B1F3D912689DF1EA30C0");
    public static final String KEY_FIRST = StringDecoder.xorWithKey(StringDecoder.hexToBytes("D9432B8CDFDD0F74"));
    public static final String KEY_REST = StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB4A2D9DE5D21D689DE1E616D7C4C5745114DD3540"));
    public static final String KEY_STATUS = StringDecoder.xorWithKey(StringDecoder.hexToBytes("D3482A8CF6D0107D80FEEC3BE1D9C44E5302"));
    public static final String KEY_MESSAGE = StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB5629AEF2CE0F759BF9"));


    public JSONObject toJsonObject(final SecurityConfig config) throws JSONException {
        JSONObject object = new JSONObject();

        // org.json's put removes the key when the value is null, so a null type leaves the key
        // absent rather than storing null.
        object.put(KEY_TYPE, config.getDetails().getType());

        String[] names = config.getDetails().getNames();
        // Example: names a, b, c gives KEY_FIRST a and KEY_REST [b, c]; names a alone gives only
        // KEY_FIRST; a null or empty array adds neither key.
        if (names != null && names.length >= 1) {
            object.put(KEY_FIRST, names[0]);

            if (names.length > 1) {
                JSONArray others = new JSONArray();
                for (int i = 1; i < names.length; i++) {
                    others.put(names[i]);
                }
                object.put(KEY_REST, others);
            }
        }

        // Message and status are always present in the result, because a null from the details is
        // replaced before put.
        String message = config.getDetails().getMessage();
        if (message == null) {
            message = StringDecoder.xorWithKey(StringDecoder.hexToBytes(""));
        }
        object.put(KEY_MESSAGE, message);

        String status = config.getDetails().getStatus();
        if (status == null) {
            status = StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB423B"));
        }
        object.put(KEY_STATUS, status);

        return object;
    }
}
