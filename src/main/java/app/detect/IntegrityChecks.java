package app.detect;

import com.aheaditec.talsec_security.security.Natives;

/**
 * Integrity checks implemented on native level.
 */
public final class IntegrityChecks {
    public static final boolean isCompromised() {
        return Natives.a.h();
    }

    public static final boolean isDebugged() {
        return Natives.a.k();
    }

    public static final boolean isEmulated() {
        return Natives.a.l();
    }

    public static final IntegrityChecks instance = new IntegrityChecks();
}
