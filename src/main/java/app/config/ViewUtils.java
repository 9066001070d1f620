package app.config;

import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zenvinix.mobile.R;

/**
 * Small view styling helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Sets the app's bold font on a button or label. */
    public static void applyTypeface(TextView view) {
        view.setTypeface(ResourcesCompat.getFont(view.getContext(), R.font.jakartasans_bold));
    }

    /** Gives a clickable view the theme's touch ripple, drawn over its own background. */
    public static void setRippleEffect(View view) {
        TypedArray a = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        view.setForeground(a.getDrawable(0));
        a.recycle();
    }
}
