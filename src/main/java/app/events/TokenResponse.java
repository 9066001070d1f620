package app.events;

/**
 * Result of PersonalLinkJob.
 */
public class TokenResponse {
    String status;
    String data;

    public TokenResponse(String status, String data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }
}
