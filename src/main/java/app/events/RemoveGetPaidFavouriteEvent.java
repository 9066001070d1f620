package app.events;

/**
 * Result of removing a get-paid favourite.
 */
public class RemoveGetPaidFavouriteEvent {
    String status;

    public RemoveGetPaidFavouriteEvent(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
