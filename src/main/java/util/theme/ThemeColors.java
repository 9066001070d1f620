/*
 * Resolves a theme color attribute from the context's theme, returning 0 when no color is set.
 */
package util.theme;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeColors {

    public static int resolveThemeColor(int res, Context context) {
        TypedArray s = context.obtainStyledAttributes(new int[]{res});

        try {
            return s.getColor(0, 0);
        } finally {
            s.recycle();
        }
    }

}
