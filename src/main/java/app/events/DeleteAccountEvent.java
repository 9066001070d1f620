package app.events;

/**
 * Result of DeleteAccountJob2.
 */
public class DeleteAccountEvent {
    String status;
    String message;

    public DeleteAccountEvent(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public String getStatus() {
        return status;
    }
}
