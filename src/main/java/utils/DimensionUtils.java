package utils;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to screen pixels.
 */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
