/*
 * Lets each event type write its own fields into a JSONObject the caller supplies; BaseReporter's
 * event lists hold this type.
 */
package app.detect;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonWritable {

    void writeJson(JSONObject jsonObject) throws JSONException;
}
