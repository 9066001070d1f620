package app.events;

/**
 * Result of the MPGS session jobs: status, session id, transaction id and error message.
 */
public class CreatePaymentGatewaySessionEvent {
    String status;
    String sessionId;
    String transactionId;
    String message;

    public CreatePaymentGatewaySessionEvent(String status, String sessionId, String transactionId, String message) {
        this.status = status;
        this.sessionId = sessionId;
        this.transactionId = transactionId;
        this.message = message;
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

    public String getMessage() {
        return message;
    }
}
