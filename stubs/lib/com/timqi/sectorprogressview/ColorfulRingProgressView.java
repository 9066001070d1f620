// Stand-in for SectorProgressView (timqi) com.timqi.sectorprogressview.ColorfulRingProgressView (unserved): a ring whose arc shows a percent.
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorfulRingProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float strokeWidth;
    private float percent = 75f;

    public ColorfulRingProgressView(Context context) {
        this(context, null);
    }

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 21 * context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
    }

    /** Percent from 0 to 100. */
    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    public float getPercent() {
        return percent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = strokeWidth / 2f;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        paint.setColor(Color.rgb(0xe1, 0xe1, 0xe1));
        canvas.drawArc(oval, 0f, 360f, false, paint);
        paint.setColor(Color.rgb(0xff, 0xa0, 0x00));
        canvas.drawArc(oval, -90f, 360f * Math.max(0f, Math.min(100f, percent)) / 100f, false, paint);
    }
}
