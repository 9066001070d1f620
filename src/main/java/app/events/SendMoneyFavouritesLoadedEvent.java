package app.events;

import org.json.JSONArray;

/**
 * A page of send-money favourites.
 */
public class SendMoneyFavouritesLoadedEvent {
    String status;
    JSONArray data;

    public SendMoneyFavouritesLoadedEvent(String status, JSONArray data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public JSONArray getData() {
        return data;
    }
}
