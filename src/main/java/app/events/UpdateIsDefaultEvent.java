package app.events;

/**
 * Result of CardStatusUpdateJob: setting the default account or card.
 */
public class UpdateIsDefaultEvent {
    String status;
    String data;

    public UpdateIsDefaultEvent(String status, String data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }
}
