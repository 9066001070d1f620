package app.events;

/**
 * Result of the invite links job.
 */
public class InviteLinksEvent {
    String status;

    public InviteLinksEvent(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
