package app.events;

/**
 * Result of a login (LoginJob): the status and, on success, the token pair and the user's details.
 */
public class AuthWebJobCompletedEvent {
    private final String accessToken;
    private final String tokenType;
    private final String refreshToken;
    private final Integer expiresIn;
    private final String scope;
    private final String status;
    private final String userId;
    private final long registeredDate;
    private final long lastLoginDate;

    public AuthWebJobCompletedEvent(String accessToken, String tokenType, String refreshToken, Integer expiresIn,
                                    String scope, String status, String userId, long registeredDate, long lastLoginDate) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.scope = scope;
        this.status = status;
        this.userId = userId;
        this.registeredDate = registeredDate;
        this.lastLoginDate = lastLoginDate;
    }

    public String getStatus() {
        return status;
    }

    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public String getUserId() { return userId; }
}
