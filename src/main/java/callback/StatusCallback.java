package callback;

/**
 * Outcome of a certificate status request (CertificateStatusTask).
 */
public interface StatusCallback {

    void onStatus(String status);

    void onError(int code, String message);
}
