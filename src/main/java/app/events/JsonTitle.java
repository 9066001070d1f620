/*
 * Holds a JSONObject and a title string; only the title is readable.
 */
package app.events;

import org.json.JSONObject;

public class JsonTitle {
    JSONObject json;
    String title;
    public JsonTitle(JSONObject j, String t){
        json = j;
        title = t;
    }

    public String getTitle() {
        return title;
    }
}
