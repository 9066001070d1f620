package callbacks;

/**
 * Outcome of signing a message with the enrolled identity (TrustManager.verify): the signature
 * and the certificate status.
 */
public interface VerifyCallback {

    void onVerified(String signature, String status);

    void onError(int code, String message);
}
