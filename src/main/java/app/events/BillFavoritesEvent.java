package app.events;

import org.json.JSONArray;

/**
 * A page of bill favourites.
 */
public class BillFavoritesEvent {
    String status;
    JSONArray favorites;

    public BillFavoritesEvent(String status, JSONArray favorites) {
        this.status = status;
        this.favorites = favorites;
    }

    public String getStatus() {
        return status;
    }

    public JSONArray getFavorites() {
        return favorites;
    }
}
