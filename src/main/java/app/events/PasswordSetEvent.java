package app.events;

/**
 * Result of SetPasswordEmailJob; the flag says whether the user has an email.
 */
public class PasswordSetEvent {
    String data;
    String status;
    boolean successful;

    public PasswordSetEvent(String data, String status, boolean successful) {
        this.data = data;
        this.status = status;
        this.successful = successful;
    }

    public String getStatus() {
        return status;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
