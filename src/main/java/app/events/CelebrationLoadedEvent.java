package app.events;

/**
 * Result of GetCelebrationJob: friends joined and points earned because of them.
 */
public class CelebrationLoadedEvent {
    String status;
    int points;
    double amount;

    public CelebrationLoadedEvent(String status, int points, double amount) {
        this.status = status;
        this.points = points;
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public int getPoints() {
        return points;
    }

    public double getAmount() {
        return amount;
    }
}
