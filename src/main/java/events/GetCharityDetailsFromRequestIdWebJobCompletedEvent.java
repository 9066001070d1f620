package events;

import org.json.JSONObject;

/**
 * Result of GetCharityDetailsFromRequestIdWebJob: the status and the charity's data object.
 */
public class GetCharityDetailsFromRequestIdWebJobCompletedEvent {
    private String status;
    private JSONObject data;

    public GetCharityDetailsFromRequestIdWebJobCompletedEvent(String status, JSONObject data) {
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
