/*
 * Carries a status string and a JSONObject body set by the constructor. Only the status has a
 * getter.
 */
package app.medicine.data;

import org.json.JSONObject;

public class MessageResult {

    private JSONObject body;

    private String status;

    public MessageResult(String status,JSONObject body){
        this.status=status;
        this.body=body;
    }

    public String getStatus() {
        return status;
    }
}
