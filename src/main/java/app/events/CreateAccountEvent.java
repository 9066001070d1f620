package app.events;

/**
 * Result of creating an account.
 */
public class CreateAccountEvent {
    String status;
    String data;
    int errorCode;

    public CreateAccountEvent(String status, String data, int errorCode) {
        this.status = status;
        this.data = data;
        this.errorCode = errorCode;
    }

    public String getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
