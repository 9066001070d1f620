package app.events;

import org.json.JSONArray;

/**
 * A page of saved prepaid numbers.
 */
public class RetrieveSavedPrepaidNumbersEvent {
    String status;
    JSONArray favourites;

    public RetrieveSavedPrepaidNumbersEvent(String status, JSONArray favourites) {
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
