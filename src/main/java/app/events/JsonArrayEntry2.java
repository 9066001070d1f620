/*
 * Binds a name to a JSONArray held by reference, so changes made through getArray affect every
 * holder of that array.
 */
package app.events;

import org.json.JSONArray;

public class JsonArrayEntry2 {

    private String name;
    private JSONArray array;

    public JsonArrayEntry2(String name, JSONArray array) {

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
