/*
 * Pairs a JSONObject with a label string. The fields are package-private, so classes in app.events
 * can read or replace them directly.
 */
package app.events;

import org.json.JSONObject;

public class JsonLabel
{
    JSONObject object;
    String label;
    public JsonLabel(JSONObject jObject, String label)
    {
        this.object = jObject;
        this.label = label;
    }

    public JSONObject getObject()
    {
        return object;
    }

    public String getLabel()
    {
        return label;
    }
}
