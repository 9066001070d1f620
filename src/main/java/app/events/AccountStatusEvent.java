package app.events;

/**
 * Result of DeleteJustPayDataJob.
 */
public class AccountStatusEvent {
    String status;
    String data;

    public AccountStatusEvent(String status, String data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }
}
