/*
 * Runs a ModuleRegistry's startup checks in a fixed order on one context. The emulator, debug and
 * overlay checks run first, then the optional key-check refresh. When a device KeyStorage could be
 * created, a key-store reset follows, and then repair and result processing.
 */
package app.detect;

import android.content.Context;

public final class StartupTask implements Runnable {

    public final ModuleRegistry service;
    public final Context context;
    public final KeyStorage result;

    public StartupTask(ModuleRegistry service, Context context) {
        this.service = service;
        this.context = context;
        // The KeyStorage is created when the task is constructed, not when it runs; a
        // CodedException leaves it null and skips every key step.
        this.result = fetchResult();
    }

    public final KeyStorage fetchResult() {
        try {
            return KeyStoreUtil.createForDevice();
        } catch (CodedException ex) {
            return null;
        }
    }

    @Override
    public void run() {
        service.emulatorCheck.detect(context);
        service.debugCheck.inspect(context);
        service.overlayCheck.scan(context);

        if (service.keyCheck != null) {
            service.keyCheck.refresh();
        }

        if (result != null) {
            service.keyStoreCheck.reset();
            if (service.keyCheck != null) {
                // Repair runs before processResult, so a missing key is generated before it is
                // verified.
                service.keyCheck.tryRepair(result);
                service.keyCheck.processResult(result);
            }
        }
    }
}
