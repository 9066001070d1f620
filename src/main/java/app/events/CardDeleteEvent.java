package app.events;

/**
 * Result of CardDeleteJob and DeleteForeignCardJob.
 */
public class CardDeleteEvent {
    String status;
    String data;

    public CardDeleteEvent(String status, String data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }
}
