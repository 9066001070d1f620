/*
 * Read-only pairing of a name with a JSONArray. The array reference is kept as given, so changes
 * made to it elsewhere stay visible.
 */
package app.events;

import org.json.JSONArray;

public class JsonArrayItem
{
    private String name;
    private JSONArray array;

    public JSONArray getArray()
    {
        return array;
    }

    public String getName()
    {
        return name;
    }

    public JsonArrayItem(String name, JSONArray array)
    {
        this.name = name;
        this.array = array;
    }
}
