/*
 * Keeps a name and a JSONArray reference; edits made to the returned array are seen by this object
 * too.
 */
package app.events;

import org.json.JSONArray;

public class JsonArrayGroup2 {

    private String name;
    private JSONArray array;

    public JsonArrayGroup2(String name, JSONArray array) {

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
