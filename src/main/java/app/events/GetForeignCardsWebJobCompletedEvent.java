package app.events;

/**
 * Result of the foreign cards job.
 */
public class GetForeignCardsWebJobCompletedEvent {
    String status;

    public GetForeignCardsWebJobCompletedEvent(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
