package events;

import org.json.JSONObject;

/**
 * Result of GetForeignCardsWebJob: the status and the returned data object.
 */
public class GetForeignCardsWebJobCompletedEvent {
    private String status;
    private JSONObject data;

    public GetForeignCardsWebJobCompletedEvent(String status, JSONObject data) {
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
