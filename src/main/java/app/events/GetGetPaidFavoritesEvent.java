package app.events;

import org.json.JSONArray;

/**
 * A page of get-paid favourites.
 */
public class GetGetPaidFavoritesEvent {
    String status;
    JSONArray favourites;

    public GetGetPaidFavoritesEvent(String status, JSONArray favourites) {
        this.status = status;
        this.favourites = favourites;
    }

    public String getStatus() {
        return status;
    }

    public JSONArray getFavourites() {
        return favourites;
    }
}
