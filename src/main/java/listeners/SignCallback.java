package listeners;

import crypto.Certificate2;
import crypto.CertificateParser;

/**
 * Outcome of a signing request (CertificateSignTask, ChallengeSignTask): the signed response and
 * the key it was made for.
 */
public interface SignCallback {

    void onSuccess(CertificateParser response, Certificate2 certificate);

    void onError(int code, String message);
}
