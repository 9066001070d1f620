package app.events;

import org.json.JSONObject;

/**
 * The user's profile.
 */
public class RetrieveProfileEvent {
    String status;
    JSONObject data;

    public RetrieveProfileEvent(String status, JSONObject data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public JSONObject getData() {
        return data;
    }
}
