package app.events;

import org.json.JSONObject;

/**
 * The user's cards as returned by the backend.
 */
public class GetUserCardsEvent {
    String status;
    JSONObject json;

    public GetUserCardsEvent(String status, JSONObject json) {
        this.status = status;
        this.json = json;
    }

    public String getStatus() {
        return status;
    }

    public JSONObject getJson() {
        return json;
    }
}
