package app.events;

/**
 * Carries the error message looked up for an error code.
 */
public class GetErrorMessageForErrorCodeWebJobCompletedEvent {
    String data;

    public GetErrorMessageForErrorCodeWebJobCompletedEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
