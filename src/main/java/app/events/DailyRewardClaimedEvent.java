package app.events;

/**
 * Result of ClaimDailyRewardJob.
 */
public class DailyRewardClaimedEvent {
    String status;
    int points;

    public DailyRewardClaimedEvent(String status, int points) {
        this.status = status;
        this.points = points;
    }
}
