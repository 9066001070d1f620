/*
 * Pairs a JSONObject payload with a label string; both are readable and stored by reference as
 * given.
 */
package app.events;

import org.json.JSONObject;

public class PayloadLabel {
    JSONObject payload;
    String label;
    public PayloadLabel(JSONObject p,String l){
        payload = p;
        label = l;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String getLabel() {
        return label;
    }
}
