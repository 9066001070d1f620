// Stand-in for autoimageslider (smarteist) com.smarteist.autoimageslider.IndicatorView.PageIndicatorView (unserved): draws one dot a page, the selected one filled.
package com.smarteist.autoimageslider.IndicatorView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float padding;
    private int count = 3;
    private int selected;
    private final int selectedColor = Color.WHITE;
    private final int unselectedColor = Color.parseColor("#33ffffff");

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 6 * density;
        padding = 8 * density;
    }

    public void setCount(int count) {
        if (count < 0) {
            count = 0;
        }
        this.count = count;
        setSelected(selected);
        requestLayout();
    }

    public int getCount() {
        return count;
    }

    /** The position is clamped into the pages there are. */
    public void setSelected(int position) {
        if (position > count - 1) {
            position = count - 1;
        }
        if (position < 0) {
            position = 0;
        }
        selected = position;
        invalidate();
    }

    public int getSelection() {
        return selected;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (count == 0 ? 0 : count * 2 * radius + (count - 1) * padding) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            float x = getPaddingLeft() + radius + i * (2 * radius + padding);
            paint.setColor(i == selected ? selectedColor : unselectedColor);
            canvas.drawCircle(x, y, radius, paint);
        }
    }
}
