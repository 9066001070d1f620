/*
 * Pairs a name with a JSONArray held by reference; changes made through getArray affect this
 * entry.
 */
package app.events;

import org.json.JSONArray;

public class JsonArrayEntryC {
    private String name;
    private JSONArray array;
    public JsonArrayEntryC(String name, JSONArray array) {
        this.name=name;
        this.array=array;
    }
    public JSONArray getArray() {
        return array;
    }
    public String getName() {
        return name;
    }

}
