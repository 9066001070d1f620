/*
 * Subclass of IntegrityException that passes an integer code, a message and an optional cause
 * straight to the superclass.
 */
package app.detect;

public class CodedException extends IntegrityException {
    public CodedException(int code, String message) {
        super(code, message);
    }

    public CodedException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }

}
