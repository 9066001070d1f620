package app.callbacks;

import scratchoff.ScratchOffBuilder;

/**
 * Callback that is handed a ScratchOffBuilder to act on.
 */
public interface JobCallback {
    void handle(ScratchOffBuilder scratchOffBuilder);

}
