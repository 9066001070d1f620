package app.events;

/**
 * Result of SendMoneyJob: the status, the reply's text (its responseBody on success, the details
 * of the transfer; its message on failure), the response code and the reward points JSON.
 */
public class ApiResponse {
    String status;
    String data;
    int errorCode;
    String points;

    public ApiResponse(String status, String data, int errorCode, String points) {
        this.status = status;
        this.data = data;
        this.errorCode = errorCode;
        this.points = points;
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
