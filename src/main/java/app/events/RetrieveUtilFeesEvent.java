package app.events;

/**
 * Result of retrieving utility fees.
 */
public class RetrieveUtilFeesEvent {
    String status;

    public RetrieveUtilFeesEvent(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
