package app.events;

/**
 * Result of MarketplaceShopRegistrationJob.
 */
public class ShopRegistrationResult {
    String status;
    String message;
    int responseCode;
    String data;

    public ShopRegistrationResult(String status, String message, int responseCode, String data) {
        this.status = status;
        this.message = message;
        this.responseCode = responseCode;
        this.data = data;
    }
}
