package app.events;

/**
 * Result of the JustPay challenge step.
 */
public class JpChallengeEvent {
    String status;
    String data;
    int errorCode;

    public JpChallengeEvent(String status, String data, int errorCode) {
        this.status = status;
        this.data = data;
        this.errorCode = errorCode;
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
