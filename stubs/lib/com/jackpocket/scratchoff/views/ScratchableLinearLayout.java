// Stand-in for scratchoff (jackpocket) com.jackpocket.scratchoff.views.ScratchableLinearLayout (unserved): the layer the user scratches.
package com.jackpocket.scratchoff.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScratchableLinearLayout extends LinearLayout {
    public ScratchableLinearLayout(Context context) {
        super(context);
    }

    public ScratchableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScratchableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
