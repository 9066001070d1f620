/*
 * Batches redraw requests: TouchCaptureThread adds new stroke paths, and about every 15 ms this
 * loop calls postInvalidate once if any arrived since the last tick, then forgets them.
 */
package app.signature;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import app.scratch.ScratchOffBuilder;

public class InvalidateThread extends StoppableThread {
    private List<Path> paths = new ArrayList<>();
    private ScratchOffBuilder view;

    public InvalidateThread(ScratchOffBuilder scratchOffView) {
        this.view = scratchOffView;
    }

    @Override
    protected void runLoop() throws Exception {
        while (isRunning() && this.view.closeDrawer()) {
            synchronized (this.paths) {
                if (this.paths.size() > 0) {
                    this.view.getView().postInvalidate();
                }
                // Clearing inside the lock means only paths already counted are dropped, since
                // addPaths waits for it.
                this.paths.clear();
            }
            Thread.sleep(15);
        }
    }

    public void addPaths(List<Path> newPaths) {
        synchronized (this.paths) {
            this.paths.addAll(newPaths);
        }
    }
}
