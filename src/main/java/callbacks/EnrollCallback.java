package callbacks;

/**
 * Outcome of enrolling this device's identity (TrustManager.enroll).
 */
public interface EnrollCallback {

    void onSuccess();

    void onError(int code, String message);
}
