package app.events;

/**
 * Result of removing a send-money favourite.
 */
public class RemoveSendMoneyFavouriteEvent {
    String status;

    public RemoveSendMoneyFavouriteEvent(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
