package app.events;

/**
 * Result of a shop, classified or EWA registration job.
 */
public class AddShopResult {
    String status;
    String message;
    int responseCode;
    String data;

    public AddShopResult(String status, String message, int responseCode, String data) {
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
