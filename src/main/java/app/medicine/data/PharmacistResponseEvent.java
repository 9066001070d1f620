package app.medicine.data;

import org.json.JSONArray;

/**
 * Event carrying PharmacistResponseJob's status and the pharmacists' responses; data may be null.
 */
public class PharmacistResponseEvent {

    private String status;

    private JSONArray data;

    public PharmacistResponseEvent(String status, JSONArray data){
        this.status=status;
        this.data=data;
    }

    public String getStatus() {
        return status;
    }

    public JSONArray getData() {
        return data;
    }
}
