/*
 * Builds a JSON object holding the OS release, manufacturer and model from android.os.Build under
 * three fixed keys.
 */
package app.detect;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {

    public static final String OS_VERSION_KEY = StringDecoder.decode("D5550F9DE5CF15739A");
    public static final String MANUFACTURER_KEY = StringDecoder.xorWithKey(StringDecoder.hexToBytes("D747378DF1DD1F6881E5E627"));
    public static final String MODEL_KEY = StringDecoder.xorWithKey(StringDecoder.hexToBytes("D7493D9DFB"));

    /**
     * Builds a new object on every call. JSONObject.put removes a key when its value is null, so a
     * missing Build value leaves its key out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(OS_VERSION_KEY, Build.VERSION.RELEASE);
        json.put(MANUFACTURER_KEY, Build.MANUFACTURER);
        json.put(MODEL_KEY, Build.MODEL);
        return json;
    }
}
