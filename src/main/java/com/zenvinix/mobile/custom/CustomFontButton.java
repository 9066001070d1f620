package com.zenvinix.mobile.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button in the app's font (see CustomFontTextView).
 */
public class CustomFontButton extends AppCompatButton {

    public CustomFontButton(Context context) {
        super(context);
        CustomFontTextView.applyFont(this);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontTextView.applyFont(this);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomFontTextView.applyFont(this);
    }
}
