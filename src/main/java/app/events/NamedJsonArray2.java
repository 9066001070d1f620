package app.events;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * Pairs a name with a JSON array; serializing depends on the array too.
 */
public class NamedJsonArray2 implements Serializable {
    private String name;
    private JSONArray array;
    public NamedJsonArray2(String name, JSONArray array) {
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
