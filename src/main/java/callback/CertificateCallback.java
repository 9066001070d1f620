package callback;

import crypto.Certificate2;

/**
 * Outcome of uploading a certificate (CertificateUploadTask).
 */
public interface CertificateCallback {

    void onSuccess(Certificate2 certificate);

    void onError(int code, String message);
}
