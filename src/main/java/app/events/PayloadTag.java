/*
 * Pairs a JSONObject payload with a label; only the label has a getter.
 */
package app.events;

import org.json.JSONObject;

public class PayloadTag {
    JSONObject payload;
    String label;
    public PayloadTag(JSONObject p,String l){
        payload = p;
        label = l;
    }

    public String getLabel() {
        return label;
    }
}
