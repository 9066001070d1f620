package app.scratch;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

/**
 * Holds one scratch-off surface for the threads in app.signature: the view scratched, the stroke
 * size and the scratched share that completes it.
 */
public class ScratchOffBuilder {
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final double progress = 0.65d;
    private final int strokeSize = 30;
    private volatile boolean active = true;

    public ScratchOffBuilder(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public ScratchOffBuilder getSurface() {
        return this;
    }

    /** A blank bitmap the size of the view (at least 1 x 1). */
    public Bitmap getSize() {
        return Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
    }

    /** True while the surface still takes strokes; the threads loop while it is. */
    public boolean closeDrawer() {
        return active;
    }

    /** Runs the action on the main thread. */
    public void showInAppNotifications(Runnable action) {
        handler.post(action);
    }

    /** Share (0 to 1) of the surface that must be scratched. */
    public double getProgress() {
        return progress;
    }

    public int getStrokeSize() {
        return strokeSize;
    }

    /** New strokes were captured; the view redraws. */
    public void onFilterChanged(List<Path> paths) {
        view.invalidate();
    }

    /** The threshold was reached: the surface stops taking strokes. */
    public void onScratchComplete() {
        active = false;
    }
}
