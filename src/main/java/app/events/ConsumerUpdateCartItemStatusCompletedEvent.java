package app.events;

/**
 * Result of UpdateOrderItemStatusJob.
 */
public class ConsumerUpdateCartItemStatusCompletedEvent {
    String status;
    String message;
    int responseCode;
    String data;

    public ConsumerUpdateCartItemStatusCompletedEvent(String status, String message, int responseCode, String data) {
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
