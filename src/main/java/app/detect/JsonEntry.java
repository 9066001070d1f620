package app.detect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a JSON object under a fixed name.
 */
public class JsonEntry implements JsonWritable {
    public final String name;
    public final JSONObject value;

    /**
     * @param name name for object
     * @param value value for object, an empty object if null
     */
    public JsonEntry(String name, JSONObject value) {
        this.name = name;
        if (value == null) this.value = new JSONObject();
        else this.value = value;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        json.put(name, value);
    }
}
