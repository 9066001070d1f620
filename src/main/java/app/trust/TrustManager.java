/*
 * Singleton that drives certificate enrollment and message verification through task objects whose
 * results come back in callbacks. Enrollment checks its inputs, fetches identity data, sends an
 * enrollment request, decodes the returned certificate, uploads it and stores the identity.
 * Verification looks up the certificate's status by hex serial number; depending on the status it
 * signs the message, removes the identity and reports an error, or renews the certificate first. A
 * shared busy flag admits one operation at a time, and the notify helpers clear it whenever a
 * result is reported.
 */
package app.trust;

import android.content.Context;
import android.util.Log;

import app.identity.Config;
import app.identity.DeviceIdentityManager;
import app.identity.ErrorCode;
import app.identity.IdentityStore;

import callback.CertificateCallback;
import callbacks.EnrollCallback;
import callback.IdentityCallback;
import listeners.SignCallback;
import callback.StatusCallback;
import callbacks.VerifyCallback;

import certificate.CertificateSignTask;
import certificate.CertificateStatusTask;
import certificate.CertificateUploadTask;
import certificate.ChallengeSignTask;
import certificate.IdentityTask;

import crypto.Certificate2;
import crypto.CertificateCodec;
import crypto.CertificateParser;
import crypto.CsrHolder;
import crypto.IdentityParser;

import java.math.BigDecimal;
import java.security.cert.X509Certificate;

public class TrustManager {
    private static TrustManager instance;
    /**
     * Set by beginOperation and cleared by every notify helper and by a finished "VR" renewal;
     * while set, new enroll or verify calls are dropped without a callback.
     */
    private boolean busy = false;
    /**
     * Recomputed on each getInstance call; once true, later loads skip device initialisation.
     */
    private boolean configLoaded;

    private TrustManager() {
    }

    /**
     * Last enrollment step: uploads the encoded certificate and persists the identity only after
     * the upload succeeds, so a failed upload stores nothing.
     */
    private void submitCertificateRequest(String reqID, X509Certificate certificate, Certificate2 newCertificate, final EnrollCallback callback) {
        new CertificateUploadTask().execute(reqID, CertificateCodec.getInstance().encodeCertificate(certificate), newCertificate, new CertificateCallback() {
            @Override
            public void onError(int code, String msg) {
                notifyFailure(callback, ErrorCode.ERROR_CUSTOM.setCodeAndMessage(code, msg));
            }

            @Override
            public void onSuccess(Certificate2 newCertificate) {
                IdentityStore.getInstance().saveIdentity(newCertificate);
                notifySuccess(callback);
            }
        });
    }

    /**
     * Last renewal step: after upload it replaces the stored identity; an "ER" request signs with
     * the new certificate and reports it, while a "VR" request already reported its signature and
     * only releases the busy flag.
     */
    private void submitVerification(final String requestType, final String message, String reqID, X509Certificate certificate, Certificate2 certificate2, final VerifyCallback callback) {
        new CertificateUploadTask().execute(reqID, CertificateCodec.getInstance().encodeCertificate(certificate), certificate2, new CertificateCallback() {
            @Override
            public void onError(int code, String msg) {
                notifyError(callback, ErrorCode.ERROR_CUSTOM.setCodeAndMessage(code, msg));
            }

            @Override
            public void onSuccess(Certificate2 newCertificate) {
                IdentityStore.getInstance().updateIdentity(newCertificate);
                if (requestType.equals("ER")) {
                    notifyVerified(callback, IdentityStore.sign(message, newCertificate), "VERIFIED");
                } else {
                    busy = false;
                }
            }
        });
    }

    private void checkCertificateStatus(final String message, final Certificate2 certificate2, final VerifyCallback callback) {
        // The serial number becomes upper-case hex, e.g. 255 gives "FF"; the same form is used for
        // the renewal request.
        new CertificateStatusTask().execute("" + new BigDecimal(certificate2.getCertificate().getSerialNumber()).toBigInteger().toString(16).toUpperCase(), new StatusCallback() {
            @Override
            public void onError(int code, String msg) {
                notifyError(callback, ErrorCode.ERROR_CUSTOM.setCodeAndMessage(code, msg));
            }

            @Override
            public void onStatus(String status) {
                // "E", "I" and "R" delete the stored identity before reporting; "V" signs at once;
                // "ER" and "VR" go through renewal; any other status is reported as identity not
                // found.
                switch (status) {
                    case "E":
                        removeIdentity(certificate2.getJustPayCode());
                        notifyError(callback, ErrorCode.ERROR_CERTIFICATE_EXPIRED);
                        return;
                    case "I":
                        removeIdentity(certificate2.getJustPayCode());
                        notifyError(callback, ErrorCode.ERROR_CERTIFICATE_INVALID);
                        return;
                    case "R":
                        removeIdentity(certificate2.getJustPayCode());
                        notifyError(callback, ErrorCode.ERROR_CERTIFICATE_REVOKED);
                        return;
                    case "V":
                        notifyVerified(callback, IdentityStore.sign(message, certificate2), "VERIFIED");
                        return;
                    case "ER":
                        verifyCertificate("ER", certificate2, message, callback);
                        return;
                    case "VR":
                        // Report the signature right away, then renew the certificate
                        callback.onVerified(IdentityStore.sign(message, certificate2), "VERIFIED");
                        // In this branch busy stays set until the renewal finishes or fails.
                        verifyCertificate("VR", certificate2, message, callback);
                        return;
                    default:
                        notifyError(callback, ErrorCode.ERROR_IDENTITY_NOT_FOUND);
                        return;
                }
            }
        });
    }

    /**
     * Test-and-set: returns true only if no operation was running, and marks one running either
     * way.
     */
    private boolean beginOperation() {
        boolean free = !busy;
        busy = true;
        return free;
    }

    private void enrollCertificate(IdentityParser identity, final String reqID, final EnrollCallback callback) {
        try {
            // The try block covers building the request and starting the task; failures reported
            // later arrive through onError instead.
            new ChallengeSignTask().execute(reqID, CertificateCodec.getInstance().createEnrollmentRequest(identity), new SignCallback() {
                @Override
                public void onError(int code, String msg) {
                    ErrorCode error = ErrorCode.ERROR_CUSTOM.setCodeAndMessage(code, msg);
                    notifyFailure(callback, error);
                }

                @Override
                public void onSuccess(CertificateParser msg, Certificate2 identity) {
                    // A certificate that cannot be decoded ends enrollment with ERROR_SCEP instead
                    // of uploading.
                    X509Certificate certificate = CertificateCodec.getInstance().decodeCertificate(msg.getCertificateData(), identity);
                    if (certificate != null) {
                        identity.setCertificate(certificate);
                        submitCertificateRequest(msg.getRequestId(), certificate, identity, callback);
                        return;
                    }
                    notifyFailure(callback, ErrorCode.ERROR_SCEP);
                }
            });
        } catch (Exception e) {
            // Any exception here still clears busy through notifyFailure, so later calls are not
            // blocked.
            e.printStackTrace();
            notifyFailure(callback, ErrorCode.ERROR_EXCEPTION);
        }
    }

    private void verifyCertificate(final String requestType, Certificate2 certificate2, final String message, final VerifyCallback callback) {
        try {
            CsrHolder csr = CertificateCodec.getInstance().createRenewalRequest(certificate2);
            // Renewal sends a new request for the existing certificate, keyed by its hex serial
            // number.
            new CertificateSignTask().execute("" + new BigDecimal(certificate2.getCertificate().getSerialNumber()).toBigInteger().toString(16).toUpperCase(), csr, new SignCallback() {
                @Override
                public void onSuccess(CertificateParser msg, Certificate2 certificate2) {
                    X509Certificate certificate = CertificateCodec.getInstance().decodeCertificate(msg.getCertificateData(), certificate2);
                    if (certificate != null) {
                        certificate2.setCertificate(certificate);
                        submitVerification(requestType, message, msg.getRequestId(), certificate, certificate2, callback);
                    } else {
                        notifyError(callback, ErrorCode.ERROR_SCEP);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    ErrorCode error = ErrorCode.ERROR_CUSTOM.setCodeAndMessage(code, msg);
                    notifyError(callback, error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(callback, ErrorCode.ERROR_EXCEPTION);
        }
    }

    private void fetchCertificateInfo(final String reqID, final EnrollCallback callback) {
        new IdentityTask().execute(reqID, new IdentityCallback() {
            @Override
            public void onError(int code, String msg) {
                notifyFailure(callback, ErrorCode.ERROR_CUSTOM.setCodeAndMessage(code, msg));
            }

            @Override
            public void onSuccess(IdentityParser identity) {
                enrollCertificate(identity, reqID, callback);
            }
        });
    }

    /**
     * Creates the instance lazily but loads the configuration on every call, using the application
     * context.
     */
    public static TrustManager getInstance(Context context) {
        if (instance == null) {
            instance = new TrustManager();
            TrustManager.instance.busy = false;
        }
        TrustManager.instance.configLoaded = TrustManager.instance.loadConfigFile(context.getApplicationContext());
        return instance;
    }

    /**
     * Each notify helper clears busy before calling back, so the callback may start a new
     * operation.
     */
    private void notifyFailure(EnrollCallback callback, ErrorCode error) {
        busy = false;
        callback.onError(error.getCode(), error.getMessage());
    }

    private void notifySuccess(EnrollCallback callback) {
        busy = false;
        callback.onSuccess();
    }

    /**
     * When loading fails it logs and returns false, so the next getInstance call tries again.
     */
    private boolean loadConfigFile(Context context) {
        if (!TrustManager.instance.configLoaded && !DeviceIdentityManager.getInstance().initialize(context)) {
            Log.e("LPTrustedSDK", ErrorCode.ERROR_JSON_FILE_MISSING_OR_INVALID_JSON.getMessage());
            return false;
        }
        return true;
    }

    private void notifyError(VerifyCallback callback, ErrorCode error) {
        busy = false;
        callback.onError(error.getCode(), error.getMessage());
    }

    private void notifyVerified(VerifyCallback callback, String signature, String status) {
        busy = false;
        callback.onVerified(signature, status);
    }

    public void removeAllIdentities() {
        // Removes every identity listed in the configuration; missing ones are skipped by
        // removeIdentity.
        for (String jp : Config.justPayCodes) {
            removeIdentity(jp);
        }
    }

    public void removeIdentity(String justPayCode) {
        if (IdentityStore.getInstance().identityExists(justPayCode)) {
            IdentityStore.getInstance().removeIdentity(justPayCode);
        }
    }

    public void enroll(String reqID, EnrollCallback callback) {
        enrollWithCode(Config.DEFAULT_JP_CODE, reqID, callback);
    }

    public void enrollWithCode(String justPayCode, String reqID, EnrollCallback callback) {
        // A rejected call only logs; the callback is never invoked.
        if (!beginOperation()) {
            Log.i(Config.SERVICE_NAME, Config.SERVICE_RUNNING);
            return;
        }
        // The selected code is stored before validation, so it changes even when the request is
        // then rejected.
        Config.SELECTED_JP_CODE = justPayCode;
        // Checks run in this order and the first failure is reported; the null test must come
        // before the length test.
        if (hasIdentity(justPayCode)) {
            notifyFailure(callback, ErrorCode.ERROR_IDENTITY_ALREADY_EXISTS);
        } else if (reqID == null) {
            notifyFailure(callback, ErrorCode.ERROR_NULL_CHALLENGE);
        } else if (reqID.length() == 0) {
            notifyFailure(callback, ErrorCode.ERROR_INVALID_CHALLENGE);
        } else if (!configLoaded) {
            notifyFailure(callback, ErrorCode.ERROR_JSON_FILE_MISSING_OR_INVALID_JSON);
        } else if (!Config.DEVICE_PACKAGE.equals(Config.PACKAGE)) {
            notifyFailure(callback, ErrorCode.ERROR_INVALID_PACKAGE);
        } else if (!DeviceIdentityManager.getInstance().isJustPayCode(justPayCode)) {
            notifyFailure(callback, ErrorCode.ERROR_INVALID_JUSTPAY_CODE);
        } else {
            fetchCertificateInfo(reqID, callback);
        }
    }

    public String getDeviceId() {
        return Config.DEVICE_ID;
    }

    public boolean hasIdentity(String justPayCode) {
        return IdentityStore.getInstance().identityExists(justPayCode);
    }

    public void verify(String message, VerifyCallback callback) {
        verifyWithCode(Config.DEFAULT_JP_CODE, message, callback);
    }

    public void verifyWithCode(String justPayCode, String message, VerifyCallback callback) {
        if (!beginOperation()) {
            Log.i(Config.SERVICE_NAME, Config.SERVICE_RUNNING);
            return;
        }
        Config.SELECTED_JP_CODE = justPayCode;
        if (!hasIdentity(justPayCode)) {
            notifyError(callback, ErrorCode.ERROR_IDENTITY_NOT_FOUND);
            return;
        }
        // An empty message is reported as an error; a missing identity has already been reported
        // above.
        if (message.length() == 0) {
            notifyError(callback, ErrorCode.ERROR_EMPTY_MESSAGE);
            return;
        }
        // The store is read again, and a null result is reported as identity not found.
        Certificate2 certificate2 = IdentityStore.getInstance().getIdentity(justPayCode);
        if (certificate2 == null) {
            notifyError(callback, ErrorCode.ERROR_IDENTITY_NOT_FOUND);
        } else {
            checkCertificateStatus(message, certificate2, callback);
        }
    }
}
