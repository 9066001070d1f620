package app.events;

/**
 * Result of AddAmexHostedSessionJob: status, session id, transaction id and order id (the error text in its place on failure).
 */
public class AmexSessionEvent {
    String status;
    String sessionId;
    String transactionId;
    String orderId;

    public AmexSessionEvent(String status, String sessionId, String transactionId, String orderId) {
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
