package payment;

/**
 * Outcome of authorizing a mandate: the signature and the verification status.
 */
public interface AuthorizationCallback {

    void onResult(String signature, String status);

    void onError(int code, String message);
}
