/*
 * Computes the indicator view's size from the Indicator's count, radius, stroke and spacing,
 * honoring the parent's measure specs. Along the orientation axis the content size sums all items,
 * strokes and gaps, while the cross axis fits one item. A DROP animation doubles the cross axis.
 * View padding is then added and the result is reconciled with each spec mode. The final size is
 * stored back into the Indicator and returned.
 */
package app.ui.indicator;

import android.util.Pair;
import android.view.View;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

import com.smarteist.autoimageslider.IndicatorView.draw.data.Indicator;
import com.smarteist.autoimageslider.IndicatorView.draw.data.Orientation;

public class IndicatorMeasurer {

    public Pair<Integer, Integer> measure(Indicator params, int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        int count = params.getCount();
        int radius = params.getRadius();
        int stroke = params.getStroke();
        int spacing = params.getPadding();
        int paddingStart = params.getPaddingLeft();
        int paddingTop = params.getPaddingTop();
        int paddingEnd = params.getPaddingRight();
        int paddingBottom = params.getPaddingBottom();
        int diameter = radius * 2;

        int measureWidth = 0;
        int measureHeight = 0;
        Orientation orientation = params.getOrientation();

        // With no items the content size stays 0, so only the padding is measured.
        if (count != 0) {
            int itemsWidth = diameter * count;
            int itemsHeight = diameter * count;

            int strokeWidth = stroke * 2 * count;
            int strokeHeight = stroke * 2 * count;

            int spaceWidth = spacing * (count - 1);
            int spaceHeight = spacing * (count - 1);

            int totalWidth = itemsWidth + strokeWidth + spaceWidth;
            int totalHeight = itemsHeight + strokeHeight + spaceHeight;

            // This is the cross-axis size of one item. For example, count 3, radius 6, stroke 1
            // and spacing 8 in a horizontal row give width 12*3+1*2*3+8*2=58 and height 13.
            measureWidth = diameter + stroke;
            measureHeight = diameter + stroke;

            if (orientation == Orientation.HORIZONTAL) {
                measureWidth = totalWidth;
            } else {
                measureHeight = totalHeight;
            }
        }

        IndicatorAnimationType type = params.getAnimationType();

        // DROP doubles the cross axis, so height 13 becomes 26 for a horizontal row.
        if (type == IndicatorAnimationType.DROP) {
            if (orientation == Orientation.HORIZONTAL) {
                measureHeight *= 2;
            } else {
                measureWidth *= 2;
            }
        }

        measureWidth += paddingStart + paddingEnd;
        measureHeight += paddingTop + paddingBottom;

        // EXACTLY keeps the parent's size, AT_MOST caps the measured size at it, and UNSPECIFIED
        // uses the measured size.
        if (widthMode != View.MeasureSpec.EXACTLY) {
            if (widthMode == View.MeasureSpec.AT_MOST) {
                width = Math.min(measureWidth, width);
            } else {
                width = measureWidth;
            }
        }

        if (heightMode != View.MeasureSpec.EXACTLY) {
            if (heightMode == View.MeasureSpec.AT_MOST) {
                height = Math.min(measureHeight, height);
            } else {
                height = measureHeight;
            }
        }

        // Negative results are raised to 0 before being stored.
        if (width < 0) {
            width = 0;
        }

        if (height < 0) {
            height = 0;
        }

        params.setWidth(width);
        params.setHeight(height);

        return new Pair<>(width, height);
    }
}
