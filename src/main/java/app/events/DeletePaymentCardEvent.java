package app.events;

/**
 * Result of deleting a payment card.
 */
public class DeletePaymentCardEvent {
    String status;

    public DeletePaymentCardEvent(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
