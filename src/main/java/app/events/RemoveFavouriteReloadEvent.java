package app.events;

/**
 * Result of removing a reload favourite.
 */
public class RemoveFavouriteReloadEvent {
    String status;

    public RemoveFavouriteReloadEvent(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
