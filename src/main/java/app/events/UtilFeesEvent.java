package app.events;

/**
 * Result of the utility fees job.
 */
public class UtilFeesEvent {
    String status;

    public UtilFeesEvent(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
