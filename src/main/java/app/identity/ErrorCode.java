/*
 * Defines the error codes, grouped by their hundreds digit: 1xx identity, 2xx checks on inputs,
 * 3xx certificate state, 4xx server and other failures, and 0 for a custom error. Each constant
 * carries a numeric code and a message.
 */
package app.identity;

public enum ErrorCode {

    // Identity Errors
    ERROR_IDENTITY_ALREADY_EXISTS(101, "Identity already exists"),
    ERROR_IDENTITY_NOT_FOUND(102, "Identity not found"),

    // Verify Errors
    ERROR_JSON_FILE_MISSING_OR_INVALID_JSON(201, "JustPay JSON file missing or invalid JSON data"),
    ERROR_INVALID_CHALLENGE(202, "Invalid Challenge"),
    ERROR_NULL_CHALLENGE(203, "Null Challenge"),
    ERROR_INVALID_PACKAGE(204, "Invalid Package"),
    ERROR_INVALID_JUSTPAY_CODE(205, "Invalid JustPay Code"),
    ERROR_EMPTY_MESSAGE(206, "Empty Message"),

    // Certificate Errors
    ERROR_CERTIFICATE_EXPIRED(301, "Certificate expired"),
    ERROR_CERTIFICATE_REVOKED(302, "Certificate revoked"),
    ERROR_CERTIFICATE_INVALID(303, "Certificate invalid"),

    // Others
    ERROR_SERVER_API(401, "Server API Error"),
    ERROR_EXCEPTION(402, "Exception Error"),
    ERROR_SCEP(403, "SCEP Response Error"),

    // Default
    ERROR_CUSTOM(0, "");

    ErrorCode(int code, String message){
        this.code = code;
        this.message = message;
    }

    int code;
    String message;

    public int getCode(){
        return code;
    }

    public String getMessage(){
        return message;
    }

    /**
     * Changes the fields of the enum constant itself, and each constant is a single shared
     * instance, so the new values are seen by every later use. Example: after
     * ERROR_CUSTOM.setCodeAndMessage(500, "x"), every ERROR_CUSTOM.getCode() returns 500.
     */
    public ErrorCode setCodeAndMessage(int code, String message){
        this.code = code;
        this.message = message;

        return this;
    }
}
