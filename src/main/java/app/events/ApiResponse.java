package app.events;

/**
 * Result of SendMoneyJob.
 */
public class ApiResponse {
    String status;
    String message;
    int errorCode;
    String data;

    public ApiResponse(String status, String message, int errorCode, String data) {
        this.status = status;
        this.message = message;
        this.errorCode = errorCode;
        this.data = data;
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
