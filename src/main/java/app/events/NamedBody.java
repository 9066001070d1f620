/*
 * Pairs a name with a JSONObject body; getBody returns the stored object itself, not a copy.
 */
package app.events;

import org.json.JSONObject;

public class NamedBody {
    private String name;
    private JSONObject body;
    public NamedBody(String n,JSONObject b){
        name = n;
        body = b;
    }

    public JSONObject getBody() {
        return body;
    }

    public String getName() {
        return name;
    }
}
