package app.events;

/**
 * Result of PbTopupFeesJob.
 */
public class PbTopupFeesEvent {
    String status;
    String data;

    public PbTopupFeesEvent(String status, String data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }
}
