// Stand-in for PlaceHolderView (com.mindorks) com.mindorks.placeholderview.SmoothLinearLayoutManager (unserved).
package com.mindorks.placeholderview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class SmoothLinearLayoutManager extends LinearLayoutManager {
    public SmoothLinearLayoutManager(Context context) {
        super(context);
    }
}
