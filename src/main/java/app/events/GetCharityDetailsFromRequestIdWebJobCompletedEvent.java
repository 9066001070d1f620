package app.events;

/**
 * A charity's details as JSON.
 */
public class GetCharityDetailsFromRequestIdWebJobCompletedEvent {
    String status;
    String data;

    public GetCharityDetailsFromRequestIdWebJobCompletedEvent(String status, String data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }
}
