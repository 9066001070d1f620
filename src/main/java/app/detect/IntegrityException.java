package app.detect;

/**
 * Exception that carries an integer code.
 */

public class IntegrityException extends Exception {
    public final int code;

    /**
     * @see Exception#Exception(String)
     */
    public IntegrityException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * @see Exception#Exception(String, Throwable)
     */
    public IntegrityException(int code, String message, Throwable tr) {
        super(message, tr);
        this.code = code;
    }

    /**
     * @return exception code
     */
    public int getCode() {
        return this.code;
    }
}
