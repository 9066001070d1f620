/*
 * Associates a name with a JSONArray stored by reference; getArray returns that same array, not a
 * copy.
 */
package app.events;

import org.json.JSONArray;

public class JsonArrayGroup {

    private String name;
    private JSONArray array;

    public JsonArrayGroup(String name, JSONArray array) {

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
