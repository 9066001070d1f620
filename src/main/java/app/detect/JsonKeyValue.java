/*
 * Immutable key and value pair that writes itself into a JSONObject and compares by both fields. A
 * null value is swapped for fixed text at construction, so the stored value is never null.
 */
package app.detect;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonKeyValue implements JsonWritable {

    public final String key;
    public final String value;

    public JsonKeyValue(String mKey, String mValue) {
        this.key = mKey;
        // As a result, a pair built with a null value equals a pair built with that fixed text.
        this.value = mValue != null ? mValue : StringDecoder.decode("D4533594");
    }

    @Override
    public void writeJson(JSONObject mJsonObject) throws JSONException {
        // put replaces any existing entry with the same key, so when several pairs share a key,
        // the last one written wins.
        mJsonObject.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JsonKeyValue mKeyValue = (JsonKeyValue) o;
        return Objects.equals(key, mKeyValue.key) && Objects.equals(value, mKeyValue.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
