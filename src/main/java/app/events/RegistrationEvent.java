package app.events;

/**
 * Result of JustPayRegisterJob.
 */
public class RegistrationEvent {
    String authToken;
    int errorCode;
    String message;
    String referenceId;
    String jpUserId;
    String accountId;
    String status;

    public RegistrationEvent(String authToken, int errorCode, String message, String referenceId, String jpUserId, String accountId, String status) {
        this.authToken = authToken;
        this.errorCode = errorCode;
        this.message = message;
        this.referenceId = referenceId;
        this.jpUserId = jpUserId;
        this.accountId = accountId;
        this.status = status;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getJpUserId() {
        return jpUserId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getStatus() {
        return status;
    }
}
