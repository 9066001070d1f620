package app.events;

/**
 * Result of an OAuth refresh (RefreshTokenJob, BaseJob.refreshAuthToken): the status and, on
 * success, the new token pair and the user's details.
 */
public class AuthRefreshCompletedEvent {
    private final String status;
    private final String accessToken;
    private final String tokenType;
    private final String refreshToken;
    private final Integer expiresIn;
    private final String scope;
    private final boolean passwordGrant;
    private final boolean refreshGrant;
    private final String userId;
    private final long registeredDate;
    private final long lastLoginDate;

    public AuthRefreshCompletedEvent(String status, String accessToken, String tokenType, String refreshToken,
                                     Integer expiresIn, String scope, boolean passwordGrant, boolean refreshGrant,
                                     String userId, long registeredDate, long lastLoginDate) {
        this.status = status;
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.scope = scope;
        this.passwordGrant = passwordGrant;
        this.refreshGrant = refreshGrant;
        this.userId = userId;
        this.registeredDate = registeredDate;
        this.lastLoginDate = lastLoginDate;
    }

    public String getStatus() {
        return status;
    }

    public long getRegisteredDate() {
        return registeredDate;
    }

    public long getLastLoginDate() {
        return lastLoginDate;
    }
}
