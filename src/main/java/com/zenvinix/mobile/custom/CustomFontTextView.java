package com.zenvinix.mobile.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.zenvinix.mobile.R;

/**
 * TextView in the app's font: res/font/jakartasans_bold for bold text, jakartasans_regular otherwise.
 */
public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {
        super(context);
        applyFont(this);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(this);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(this);
    }

    /**
     * Keeps the style the view was given (android:textStyle) and swaps in the app's font.
     * A font that cannot be loaded leaves the system font.
     */
    static void applyFont(TextView view) {
        if (view.isInEditMode()) {
            return;
        }
        Typeface current = view.getTypeface();
        boolean bold = current != null && current.isBold();
        try {
            Typeface font = ResourcesCompat.getFont(view.getContext(),
                    bold ? R.font.jakartasans_bold : R.font.jakartasans_regular);
            if (font != null) {
                view.setTypeface(font);
            }
        } catch (Resources.NotFoundException e) {
            // the system font stays
        }
    }
}
