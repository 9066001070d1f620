/*
 * Pairs a name with an org.json JSONArray; the constructor takes the name first, then the array.
 */
package app.events;

import org.json.JSONArray;

public class JsonItems {
    private JSONArray items;
    private String name;
    public JsonItems(String n, JSONArray a){
        items = a;
        name = n;
    }

    public JSONArray getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
