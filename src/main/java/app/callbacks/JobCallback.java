/*
 * Declares a single-method callback that receives a ScratchOffBuilder.
 */
package app.callbacks;

import app.scratch.ScratchOffBuilder;

public interface JobCallback {
    void handle(ScratchOffBuilder scratchOffBuilder);

}
