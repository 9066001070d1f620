/*
 * Stores a name and a JSONArray by reference; the getters return exactly what the constructor
 * received.
 */
package app.events;

import org.json.JSONArray;

public class JsonArrayRecord {

    private String name;
    private JSONArray array;

    public JsonArrayRecord(String name, JSONArray array) {

        this.name = name;
        this.array = array;
    }

    public JSONArray getArray() {
        return array;
    }

    public String getName() {
        return name;
    }
}
