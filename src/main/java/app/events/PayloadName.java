/*
 * Pairs a JSONObject payload with a name; only the name has a getter.
 */
package app.events;

import org.json.JSONObject;

public class PayloadName {
    JSONObject payload;
    String name;
    public PayloadName(JSONObject p,String n){
        payload = p;
        name = n;
    }

    public String getName() {
        return name;
    }
}
