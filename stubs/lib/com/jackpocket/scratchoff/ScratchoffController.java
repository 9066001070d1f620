// Stand-in for scratchoff (jackpocket) com.jackpocket.scratchoff.ScratchoffController (unserved): counts the scratched share of the layer and clears it at the threshold.
package com.jackpocket.scratchoff;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class ScratchoffController implements View.OnTouchListener {

    private final Context context;
    private double thresholdPercent = 0.65d;
    private int touchRadiusPx;
    private boolean fadeOnClear;
    private boolean clearOnThresholdReached = true;
    private Runnable completionCallback;
    private View scratchableLayout;
    private boolean[] scratchedCells;
    private int columns;
    private int rows;
    private int scratchedCount;
    private boolean thresholdReached;

    public ScratchoffController(Context context) {
        this.context = context;
        this.touchRadiusPx = Math.round(30 * context.getResources().getDisplayMetrics().density);
    }

    /** Share (0 to 1) of the layer that must be scratched. */
    public ScratchoffController setThresholdPercent(double thresholdPercent) {
        this.thresholdPercent = thresholdPercent;
        return this;
    }

    public ScratchoffController setTouchRadiusDip(Context context, int dip) {
        this.touchRadiusPx = Math.max(1, Math.round(dip * context.getResources().getDisplayMetrics().density));
        return this;
    }

    public ScratchoffController setFadeOnClear(boolean fadeOnClear) {
        this.fadeOnClear = fadeOnClear;
        return this;
    }

    public ScratchoffController setClearOnThresholdReached(boolean clearOnThresholdReached) {
        this.clearOnThresholdReached = clearOnThresholdReached;
        return this;
    }

    public ScratchoffController setCompletionCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
        return this;
    }

    public ScratchoffController attach(View scratchView, View behindView) {
        scratchableLayout = scratchView;
        scratchedCells = null;
        scratchedCount = 0;
        thresholdReached = false;
        scratchView.setOnTouchListener(this);
        return this;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        if (scratchableLayout != null) {
            scratchableLayout.setOnTouchListener(null);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        if (thresholdReached || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return true;
        }
        for (int h = 0; h < event.getHistorySize(); h++) {
            scratch(view, event.getHistoricalX(h), event.getHistoricalY(h));
        }
        scratch(view, event.getX(), event.getY());
        if (scratchedCount >= thresholdPercent * scratchedCells.length) {
            onThresholdReached();
        }
        return true;
    }

    /** The layer is a grid of cells one touch radius wide; a touch marks the cells within its radius. */
    private void scratch(View view, float x, float y) {
        if (scratchedCells == null) {
            columns = (view.getWidth() + touchRadiusPx - 1) / touchRadiusPx;
            rows = (view.getHeight() + touchRadiusPx - 1) / touchRadiusPx;
            scratchedCells = new boolean[columns * rows];
        }
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                float dx = (column + 0.5f) * touchRadiusPx - x;
                float dy = (row + 0.5f) * touchRadiusPx - y;
                int index = row * columns + column;
                if (!scratchedCells[index] && dx * dx + dy * dy <= (float) touchRadiusPx * touchRadiusPx) {
                    scratchedCells[index] = true;
                    scratchedCount++;
                }
            }
        }
    }

    private void onThresholdReached() {
        thresholdReached = true;
        if (clearOnThresholdReached) {
            final View layout = scratchableLayout;
            if (fadeOnClear) {
                layout.animate().alpha(0f).setDuration(context.getResources()
                        .getInteger(android.R.integer.config_shortAnimTime)).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        layout.setVisibility(View.GONE);
                    }
                });
            } else {
                layout.setVisibility(View.GONE);
            }
        }
        if (completionCallback != null) {
            completionCallback.run();
        }
    }
}
