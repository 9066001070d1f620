/*
 * Stores a JSONObject and a label in package-private fields with no getters, so only code in the
 * same package can read them.
 */
package app.events;

import org.json.JSONObject;

public class JsonObjectLabel
{
    JSONObject object;
    String label;
    public JsonObjectLabel(JSONObject jObject, String label)
    {
        this.object = jObject;
        this.label = label;
    }
}
