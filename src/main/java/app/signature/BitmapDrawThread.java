/*
 * Measures scratch progress on a background loop. drawPaths copies the strokes that
 * TouchCaptureThread hands over onto an offscreen white bitmap, and update counts its pure black
 * pixels every 50 ms. Once that share exceeds view.getProgress(), completion is posted through
 * view.showInAppNotifications to view.onScratchComplete. The synchronized methods share this
 * instance's lock, so the bitmap is not recycled in the middle of a draw or count.
 */
package app.signature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import app.scratch.ScratchOffBuilder;

public class BitmapDrawThread extends StoppableThread {
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Set once completion is reported, so onScratchComplete is posted at most once per start.
     */
    private boolean done = false;
    /**
     * Starts at -1 so the first measured fraction always differs.
     */
    private double lastFraction = -1.0d;
    private Paint paint = new Paint();
    private ScratchOffBuilder view;

    public interface Listener {
    }

    public BitmapDrawThread(ScratchOffBuilder scratchOffView) {
        this.view = scratchOffView;
        this.paint.setAntiAlias(true);
        // The paint keeps Paint's default black color, which is what countBlackPixels counts.
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
    }

    private double countBlackPixels(Bitmap source) {
        int[] pixels = new int[(source.getWidth() * source.getHeight())];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        double count = 0.0d;
        for (int i = 0; i < pixels.length; i++) {
            // Only exact opaque black matches; anti-aliased grey edge pixels are not counted.
            if (pixels[i] == Color.BLACK) {
                count += 1.0d;
            }
        }
        return count;
    }

    private void onFractionChanged(final double fraction) {
        // Intermediate progress is not reported anywhere.
    }

    private void notifyDone() {
        this.view.showInAppNotifications(new Runnable() {
            public void run() {
                BitmapDrawThread.this.view.onScratchComplete();
            }
        });
    }

    private synchronized void createBitmap() {
        this.bitmap = Bitmap.createBitmap(this.view.getSurface().getSize());
        this.canvas = new Canvas(this.bitmap);
        this.canvas.drawColor(Color.WHITE);
    }

    private synchronized void update() {
        if (!this.done && this.bitmap != null) {
            // For example 3,000 black pixels in a 100x100 bitmap give 0.3; if getProgress()
            // returns 0.25, the scratch counts as done.
            double fraction = Math.min(1.0d, countBlackPixels(this.bitmap) / ((double) (this.bitmap.getWidth() * this.bitmap.getHeight())));
            if (fraction != this.lastFraction) {
                onFractionChanged(fraction);
            }
            if (this.view.getProgress() < fraction) {
                this.done = true;
                notifyDone();
            }
            this.lastFraction = fraction;
        }
    }

    private synchronized void releaseBitmap() {
        try {
            Bitmap bitmap = this.bitmap;
            if (bitmap != null) {
                bitmap.recycle();
                this.bitmap = null;
                this.canvas = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void halt() {
        super.halt();
        releaseBitmap();
    }

    @Override
    protected void runLoop() throws Exception {
        Thread.sleep(100);
        // No bitmap is made when closeDrawer() is false, and update and drawPaths then do nothing.
        if (this.view.closeDrawer()) {
            createBitmap();
        }
        while (isRunning() && this.view.closeDrawer()) {
            update();
            Thread.sleep(50);
        }
        // Reached only when the loop exits normally; an interrupted sleep throws past it, so halt
        // and start also release the bitmap.
        releaseBitmap();
    }

    @Override
    public void start() {
        // The stroke width is twice view.getStrokeSize(), read at each start.
        this.paint.setStrokeWidth((float) (this.view.getStrokeSize() * 2));
        this.done = false;
        // Drops any bitmap from a previous run before the new thread creates one.
        releaseBitmap();
        super.start();
    }

    public synchronized void drawPaths(List<Path> paths) {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            // Also locks the bitmap object itself, in addition to this instance's lock.
            synchronized (bitmap) {
                for (Path path : paths) {
                    this.canvas.drawPath(path, this.paint);
                }
            }
        }
    }

    // The listener is not kept; completion is reported to the view.
    public BitmapDrawThread setListener(Listener listener) {
        return this;
    }
}
