/*
 * Draws one indicator item per position of the shared Indicator. Each item is placed at
 * coordinates from PositionCalculator, and painting is delegated to a ChartLayerRenderer built on
 * the same Indicator. An item counts as selected when it matches the stored selection positions.
 * Once setAnimationValue has supplied a value, selected items are drawn through an
 * animation-specific renderer call, and all other items are drawn statically. Touch events are
 * filtered down to ACTION_UP.
 */
package app.ui.indicator;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

import animation.ChartData;
import chart.render.ChartLayerRenderer;
import com.smarteist.autoimageslider.IndicatorView.draw.data.Indicator;
import utils.PositionCalculator;

public class IndicatorDrawer {
    /**
     * Null until setAnimationValue is called. While it is null, every item, selected or not, is
     * drawn statically.
     */
    private ChartData animationValue;
    private ChartLayerRenderer drawer;
    private Indicator params;

    public IndicatorDrawer(Indicator params) {
        this.params = params;
        this.drawer = new ChartLayerRenderer(params);
    }

    public void draw(Canvas canvas) {
        int count = params.getCount();
        int currentItem;

        // Draws positions 0..count-1 in order. A count of 0 or less draws nothing.
        for (int position = 0; position < count; position++) {
            currentItem = position;

            int x = PositionCalculator.getX(params, position);
            int y = PositionCalculator.getY(params, position);

            drawItem(canvas, currentItem, x, y);
        }
    }

    private void drawItem(Canvas canvas, int position, int x, int y) {
        boolean isRtl = params.isRtl();
        int firstPosition = params.getSelectedPosition();
        int lastPosition = params.getSelectingPosition();
        int selectedPosition = params.getLastSelectedPosition();

        // Without RTL, an item is selected if it equals the selected or last-selected position.
        // With RTL, it is selected if it equals the selected or selecting position.
        boolean selectedItem =
                (!isRtl && (position == firstPosition || position == selectedPosition))
                        | (isRtl && (position == firstPosition || position == lastPosition));

        // The position and coordinates are handed to the renderer first, because its draw calls
        // take no position of their own.
        drawer.setOriginScale(position, x, y);

        if (animationValue == null || !selectedItem) {
            drawer.draw(canvas, selectedItem);
        } else {
            drawAnimated(canvas);
        }
    }

    private void drawAnimated(Canvas canvas) {
        IndicatorAnimationType animationType = params.getAnimationType();

        // Each animation type maps to one renderer method fed the current animationValue. NONE
        // draws a plain selected item, and unmatched types draw nothing.
        switch (animationType) {
            case NONE:
                drawer.draw(canvas, true);
                break;
            case COLOR:
                drawer.drawAxis(canvas, animationValue);
                break;
            case SCALE:
                drawer.drawLabels(canvas, animationValue);
                break;
            case WORM:
                drawer.drawMarkers(canvas, animationValue);
                break;
            case SLIDE:
                drawer.drawTicks(canvas, animationValue);
                break;
            case FILL:
                drawer.drawLines(canvas, animationValue);
                break;
            case THIN_WORM:
                drawer.drawFill(canvas, animationValue);
                break;
            case DROP:
                drawer.drawPoints(canvas, animationValue);
                break;
            case SWAP:
                drawer.drawOutline(canvas, animationValue);
                break;
            case SCALE_DOWN:
                drawer.drawShadow(canvas, animationValue);
                break;
            default:
                break;
        }
    }

    public void setAnimationValue(ChartData animationValue) {
        this.animationValue = animationValue;
    }

    public void setClickListener(OnIndicatorClickListener listener) {

    }

    private void onTouchAt(float x, float y) {
    }

    public void onTouchEvent(MotionEvent event) {
        if (event == null) {
            return;
        }

        // Only a finger lift is forwarded, with its view-relative coordinates.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();

            onTouchAt(x, y);
        }
    }

    public interface OnIndicatorClickListener {
    }
}
