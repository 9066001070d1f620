package app.events;

/**
 * Result of ValidateAccountJob and ClassifiedPurchaseJob.
 */
public class AccountResponse {
    String status;
    String message;
    int responseCode;
    String data;

    public AccountResponse(String status, String message, int responseCode, String data) {
        this.status = status;
        this.message = message;
        this.responseCode = responseCode;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
