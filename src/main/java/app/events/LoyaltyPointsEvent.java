package app.events;

/**
 * Result of the loyalty points balance job.
 */
public class LoyaltyPointsEvent {
    String status;

    public LoyaltyPointsEvent(String status) {
        this.status = status;
    }
}
