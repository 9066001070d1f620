/*
 * Turns touch points into stroke segments and hands them to the other workers. addPoint, called
 * with each MotionEvent, queues a two-point line Path from the previous point. About every 10 ms
 * runLoop takes the queued list under pathLock and passes it to view.onFilterChanged through a
 * posted runnable, to InvalidateThread and to BitmapDrawThread. This class creates both helpers
 * and starts and halts them along with itself.
 */
package app.signature;

import android.graphics.Path;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.scratch.ScratchOffBuilder;

public class TouchCaptureThread extends StoppableThread {
    private BitmapDrawThread drawThread;
    private InvalidateThread invalidateThread;
    /**
     * Starts at 0,0, so a first call without strokeStart draws a segment from the origin.
     */
    private int[] lastPoint = {0, 0};
    private List<Path> pendingPaths = new ArrayList();
    private final Object pathLock = new Object();
    private ScratchOffBuilder view;

    public TouchCaptureThread(ScratchOffBuilder scratchOffView) {
        this.view = scratchOffView;
        this.drawThread = new BitmapDrawThread(scratchOffView);
        this.invalidateThread = new InvalidateThread(scratchOffView);
    }

    @Override
    public void halt() {
        // Helpers are halted first; halting BitmapDrawThread also frees its bitmap.
        BitmapDrawThread bitmapDrawThread = this.drawThread;
        if (bitmapDrawThread != null) {
            bitmapDrawThread.halt();
        }
        InvalidateThread invalidateThread = this.invalidateThread;
        if (invalidateThread != null) {
            invalidateThread.halt();
        }
        super.halt();
    }

    @Override
    protected void runLoop() throws Exception {
        while (isRunning() && this.view.closeDrawer()) {
            final List<Path> paths;
            synchronized (this.pathLock) {
                // The list is swapped out instead of cleared, so the posted runnable can still
                // read it after new points arrive.
                paths = this.pendingPaths;
                this.pendingPaths = new ArrayList();
            }
            if (paths.size() > 0) {
                this.view.showInAppNotifications(new Runnable() {
                    public void run() {
                        TouchCaptureThread.this.view.onFilterChanged(paths);
                    }
                });
                this.invalidateThread.addPaths(paths);
                this.drawThread.drawPaths(paths);
            }
            Thread.sleep(10);
        }
    }

    @Override
    public void start() {
        // The helpers start before this loop so they are running when the first paths arrive.
        BitmapDrawThread bitmapDrawThread = this.drawThread;
        if (bitmapDrawThread != null) {
            bitmapDrawThread.start();
        }
        InvalidateThread invalidateThread = this.invalidateThread;
        if (invalidateThread != null) {
            invalidateThread.start();
        }
        super.start();
    }

    /**
     * strokeStart marks the first point of a stroke. It only sets lastPoint, so no segment joins the
     * previous stroke. Coordinates are truncated to whole pixels.
     */
    public void addPoint(MotionEvent motionEvent, boolean strokeStart) {
        int[] point = {(int) motionEvent.getX(), (int) motionEvent.getY()};
        // For example points 10,10 with strokeStart, then 12,15 and 20,15, queue two segments:
        // 10,10 to 12,15 and 12,15 to 20,15.
        if (!strokeStart) {
            Path path = new Path();
            int[] previous = this.lastPoint;
            path.moveTo((float) previous[0], (float) previous[1]);
            path.lineTo((float) point[0], (float) point[1]);
            synchronized (this.pathLock) {
                this.pendingPaths.add(path);
            }
        }
        this.lastPoint = point;
    }

    public void setListener(BitmapDrawThread.Listener listener) {
        this.drawThread.setListener(listener);
    }
}
