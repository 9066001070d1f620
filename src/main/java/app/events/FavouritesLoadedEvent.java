package app.events;

import org.json.JSONArray;

/**
 * A page of favourites.
 */
public class FavouritesLoadedEvent {
    String status;
    JSONArray data;

    public FavouritesLoadedEvent(String status, JSONArray data) {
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
