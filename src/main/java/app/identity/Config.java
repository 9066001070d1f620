/*
 * Holds shared settings as static fields: fixed JSON keys, API paths, alias and status strings,
 * and mutable values that DeviceIdentityManager.loadConfig and initialize fill in and ServerClient
 * reads on each request. The mutable fields start null except SERVICE_NAME, SERVICE_RUNNING,
 * VERSION, PLATFORM and debug, so initialize must succeed before a request is sent.
 */
package app.identity;

import java.security.cert.X509Certificate;

public class Config {
    public static final String STATUS = "status";
    public static final String ERROR = "error";
    public static final String DATA = "data";
    public static final String IDENTITY_VALID = "V";
    public static final String IDENTITY_VALID_NEEDS_RENEWAL = "VR";
    public static final String IDENTITY_EXPIRED = "E";
    public static final String IDENTITY_EXPIRED_NEEDS_RENEWAL = "ER";
    public static final String IDENTITY_REVOKED = "R";
    public static final String IDENTITY_INVALID = "I";
    public static final String CSR_API = "api/v2/client/certificate/sign";
    public static final String CERTIFICATE_STATUS_API = "api/v2/client/certificate/status";
    public static final String CERTIFICATE_UPLOAD_API = "api/v2/client/certificate";
    public static final String IDENTITY_API = "api/v2/client/identity";
    /**
     * Keystore alias whose entry initialize moves to a new alias taken from its certificate's
     * common name, then deletes.
     */
    public static final String JUST_PAY_IDENTITY = "JustPayIdentity";
    public static final String SIGN_MESSAGE_STATUS_UNKNOWN = "UNKNOWN";
    public static final String SIGN_MESSAGE_STATUS_VERIFIED = "VERIFIED";
    public static final String CERTIFICATE_STATE = "certificate_state";
    public static final String SUCCESS = "success";
    public static final String MEDIA_TYPE = "application/json; charset=utf-8";
    public static final String LC_TRUSTED_SDK = "LPTrustedSDK";

    public static String SERVICE_NAME = LC_TRUSTED_SDK;
    public static String SERVICE_RUNNING = "Service already running, please wait till it returns";

    public static String VERSION = "2.0";
    public static String PLATFORM = "android";
    public static String PACKAGE;
    public static String LC_SERVER_URL;
    public static String DEVICE_ID;
    public static String DEVICE_PACKAGE;
    public static String SELECTED_JP_CODE;
    public static String DEFAULT_JP_CODE;
    /**
     * Comma-split justpay_code values from the config file; element 0 becomes DEFAULT_JP_CODE, and
     * getDeviceId tries each one as a keystore alias.
     */
    public static String[] justPayCodes;
    public static X509Certificate keyEncipher;
    public static X509Certificate keySigner;
    public static X509Certificate justPayCertificate;
    /**
     * When true, requests, decrypted responses and loaded config values are written to the log.
     */
    public static boolean debug = false;
}
