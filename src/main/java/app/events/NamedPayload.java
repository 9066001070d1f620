/*
 * Pairs a name with a JSONObject payload; only the payload has a getter.
 */
package app.events;

import org.json.JSONObject;

public class NamedPayload {
    private String name;
    private JSONObject payload;
    public NamedPayload(String n,JSONObject p){
        name = n;
        payload = p;
    }

    public JSONObject getPayload() {
        return payload;
    }
}
