package app.events;

/**
 * Result of the fund transfer fees job.
 */
public class FundTransferFeesEvent {
    String status;

    public FundTransferFeesEvent(String status) {
        this.status = status;
    }
}
