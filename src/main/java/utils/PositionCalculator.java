package utils;

import com.smarteist.autoimageslider.IndicatorView.draw.data.Indicator;
import com.smarteist.autoimageslider.IndicatorView.draw.data.Orientation;

/**
 * Centre of each indicator dot: dots sit in a row (or column, for a vertical indicator) one
 * diameter plus padding apart, starting after the leading padding.
 */
public final class PositionCalculator {

    private PositionCalculator() {
    }

    public static int getX(Indicator indicator, int position) {
        if (indicator == null) return 0;
        if (indicator.getOrientation() == Orientation.VERTICAL) {
            return indicator.getPaddingLeft() + indicator.getRadius() + indicator.getStroke();
        }
        return along(indicator, position) + indicator.getPaddingLeft();
    }

    public static int getY(Indicator indicator, int position) {
        if (indicator == null) return 0;
        if (indicator.getOrientation() == Orientation.VERTICAL) {
            return along(indicator, position) + indicator.getPaddingTop();
        }
        return indicator.getPaddingTop() + indicator.getRadius() + indicator.getStroke();
    }

    private static int along(Indicator indicator, int position) {
        int diameter = indicator.getRadius() * 2 + indicator.getStroke();
        return indicator.getRadius() + indicator.getStroke() + position * (diameter + indicator.getPadding());
    }
}
