/*
 * Keeps the ENABLED and DISABLED flags in step with a KeyguardChecker and a stored key. refresh
 * saves the checker's secure state as DISABLED. processResult saves ENABLED as false when the
 * checker is not secure; otherwise ENABLED is true only when loading the key failed with code
 * -7779, and in that case the key is first deleted and regenerated.
 */
package app.detect;

import android.content.Context;

public final class ValidationController extends AbstractStateSwitch {

    public final KeyguardChecker store;

    public ValidationController(KeyguardChecker store, BitFlags settings, StateStore logger) {
        super(settings, logger);
        this.store = store;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void start(Context context) {
        refresh();
    }

    public void processResult(KeyStorage keyStorage) {
        if (!store.isSecure()) {
            applyEnabled(false);
            return;
        }

        boolean result = false;
        // result is set before applyFix runs, so a CodedException from the fix still leaves it
        // true; an exception from verifyAndReport leaves it false.
        try {
            result = verifyAndReport(keyStorage);
            if (result) {
                applyFix(keyStorage);
            }
        } catch (CodedException ex) {
        }

        applyEnabled(result);
    }

    /**
     * Returns false when the key loads and true for code -7779; any other code is rethrown.
     */
    public final boolean verifyAndReport(KeyStorage keyStorage) throws CodedException {
        try {
            keyStorage.getKey();
            return false;
        } catch (CodedException ex) {
            if (ex.getCode() == -7779) {
                return true;
            }
            throw ex;
        }
    }

    public void refresh() {
        boolean secure = store.isSecure();
        applyDisabled(secure);
    }

    public final void applyFix(KeyStorage keyStorage) throws CodedException {
        if (keyStorage.exists()) {
            keyStorage.delete();
        }
        tryRepair(keyStorage);
    }


    /**
     * Generates a key only when none exists. Any CodedException from exists or generate is
     * dropped, so callers get no signal that the repair failed.
     */
    public void tryRepair(KeyStorage keyStorage) {
        try {
            if (!keyStorage.exists()) {
                keyStorage.generate();
            }
        } catch (CodedException ex) {

        }
    }
}
