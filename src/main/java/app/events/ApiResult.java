package app.events;

/**
 * Result of UpdateDeliveryTimeJob.
 */
public class ApiResult {
    String status;
    String message;
    int responseCode;
    String data;

    public ApiResult(String status, String message, int responseCode, String data) {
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
