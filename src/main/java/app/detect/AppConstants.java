/*
 * Holds fixed build strings and eight score values. The static block assigns null to every score,
 * so any code that reads a score, such as the score getters in SecurityConfigProvider, gets null
 * rather than a number.
 */
package app.detect;

public final class AppConstants {

    public static final String VERSION_NAME = "9.0.0";
    public static final String BUILD_TYPE = "release";
    public static final String SDK_TYPE = "Native";
    public static final String PACKAGE_NAME = "com.aheaditec.talsec_security";
    public static final String PLAN = "basic";
    /**
     * The literal four-letter text, not a null reference.
     */
    public static final String NULL_VALUE = "null";

    /**
     * The scores are final and have no initializer, so each must be assigned exactly once in the
     * static block below.
     */
    public static final Integer SIGNAL_SCORE;
    public static final Integer CODE_SCORE;
    public static final Integer SIGNATURE_SCORE;
    public static final Integer HOOK_SCORE;
    public static final Integer MEMORY_SCORE;
    public static final Integer ROOT_SCORE;
    public static final Integer TAMPER_SCORE;
    public static final Integer BASE_SCORE;

    // Score fields are left unset (null)
    static {
        SIGNAL_SCORE = null;
        CODE_SCORE = null;
        SIGNATURE_SCORE = null;
        HOOK_SCORE = null;
        MEMORY_SCORE = null;
        ROOT_SCORE = null;
        TAMPER_SCORE = null;
        BASE_SCORE = null;
    }
}
