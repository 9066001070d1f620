package app.events;

/**
 * Result of LowerSecurityOptionJob.
 */
public class SecurityOptionEvent {
    String result;
    String status;

    public SecurityOptionEvent(String result, String status) {
        this.result = result;
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }
}
