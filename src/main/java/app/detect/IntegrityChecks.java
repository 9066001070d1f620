/*
 * Exposes three static yes/no environment checks, for a compromised device, a debugger and an
 * emulator, each answered directly by a native call on Natives.INSTANCE with nothing cached.
 */
package app.detect;

import com.aheaditec.talsec_security.security.Natives;

/**
 * Integrity checks implemented on native level.
 */
public final class IntegrityChecks {
    public static final boolean isCompromised() {
        return Natives.INSTANCE.isCompromised();
    }

    public static final boolean isDebugged() {
        return Natives.INSTANCE.isDebugged();
    }

    public static final boolean isEmulated() {
        return Natives.INSTANCE.isEmulated();
    }

    public static final IntegrityChecks instance = new IntegrityChecks();
}
