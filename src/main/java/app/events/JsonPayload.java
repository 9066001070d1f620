package app.events;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The name is stored, but only the JSON object has a getter.
 */
public class JsonPayload implements Serializable {
    private String name;
    private JSONObject object;
    public JsonPayload(String name, JSONObject object){ this.name = name; this.object = object; }
    public JSONObject getObject()
    { return object; }
}
