package app.mandatelistener;

/**
 * Outcome of a mandate request.
 */
public interface MandateListener {

    void onSuccess();

    void onError(int code, String message);
}
