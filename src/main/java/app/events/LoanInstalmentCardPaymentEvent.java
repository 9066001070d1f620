package app.events;

/**
 * Result of a card or loan instalment payment job.
 */
public class LoanInstalmentCardPaymentEvent {
    String status;
    String message;
    int responseCode;
    String response;

    public LoanInstalmentCardPaymentEvent(String status, String message, int responseCode, String response) {
        this.status = status;
        this.message = message;
        this.responseCode = responseCode;
        this.response = response;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }
}
