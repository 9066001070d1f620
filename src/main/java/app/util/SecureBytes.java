package app.util;

import java.util.Arrays;

/**
 * Clears sensitive byte arrays once they are no longer needed.
 */
public final class SecureBytes {

    private SecureBytes() {
    }

    /** Overwrites every byte with 0; a null array is ignored. */
    public static void wipe(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
