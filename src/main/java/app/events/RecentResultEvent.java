package app.events;

/**
 * Result of ClearRecentDashboardJob.
 */
public class RecentResultEvent {
    String status;
    String data;

    public RecentResultEvent(String status, String data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }
}
