/*
 * Pairs a label with a JSONObject body. Both are assigned in the constructor and returned by the
 * getters.
 */
package app.medicine.data;

import org.json.JSONObject;

public class ObjectResult {

    private String label;

    private JSONObject body;

    public ObjectResult(String label, JSONObject body){
        this.label=label;
        this.body=body;
    }

    public JSONObject getBody() {
        return body;
    }

    public String getLabel() {
        return label;
    }
}
