package app.events;

/**
 * Result of RemoveCartItemJob and ClearCartJob.
 */
public class CartItemResultEvent {
    String status;
    String message;
    int responseCode;
    String data;

    public CartItemResultEvent(String status, String message, int responseCode, String data) {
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
