package app.events;

/**
 * Result of the add-card jobs: status, session id, error message and card count.
 */
public class CardResult {
    String status;
    String sessionId;
    String message;
    int cardCount;

    public CardResult(String status, String sessionId, String message, int cardCount) {
        this.status = status;
        this.sessionId = sessionId;
        this.message = message;
        this.cardCount = cardCount;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getCardCount() {
        return cardCount;
    }
}
