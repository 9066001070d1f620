package app.events;

/**
 * Result of deleting the JustPay account.
 */
public class DeleteJpAccountEvent {
    String status;

    public DeleteJpAccountEvent(String status) {
        this.status = status;
    }
}
