package app.events;

/**
 * Result of AddProductJob.
 */
public class MarketplaceAddProductResult {
    String status;
    String message;
    int responseCode;
    String data;

    public MarketplaceAddProductResult(String status, String message, int responseCode, String data) {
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
