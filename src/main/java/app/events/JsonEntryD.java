/*
 * Keeps a name and a JSONObject, both private and readable through getters that return the stored
 * references.
 */
package app.events;

import org.json.JSONObject;

public class JsonEntryD{
    private String name;
    private JSONObject json;
    public JsonEntryD(String name, JSONObject json) {
        this.name=name;
        this.json=json;
    }
    public JSONObject getJson() {
        return json;
    }
    public String getName() {
        return name;
    }
}
