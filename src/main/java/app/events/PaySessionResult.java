package app.events;

/**
 * Result of a payment-gateway session job: status, session id, transaction id and order id (the error text in place of the order id on failure).
 */
public class PaySessionResult {
    String status;
    String sessionId;
    String transactionId;
    String orderId;

    public PaySessionResult(String status, String sessionId, String transactionId, String orderId) {
        this.status = status;
        this.sessionId = sessionId;
        this.transactionId = transactionId;
        this.orderId = orderId;
    }

    public String getStatus() {
        return status;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getOrderId() {
        return orderId;
    }
}
