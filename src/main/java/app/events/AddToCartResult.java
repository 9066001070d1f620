package app.events;

/**
 * Result of AddToCartJob.
 */
public class AddToCartResult {
    String status;
    String message;
    int responseCode;
    String data;

    public AddToCartResult(String status, String message, int responseCode, String data) {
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
