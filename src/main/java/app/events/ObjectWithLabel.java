/*
 * Pairs a JSONObject with a label string. Both fields are package-private, so code in app.events
 * can read or replace them without the getters.
 */
package app.events;

import org.json.JSONObject;

public class ObjectWithLabel
{
    JSONObject object;
    String label;
    public ObjectWithLabel(JSONObject jObject, String label)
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
