/*
 * Paints a bitmap inside an oval that fills the drawable's bounds, using the bitmap as a
 * BitmapShader on one shared Paint. onBoundsChange keeps the oval rectangle in step with the
 * bounds, and draw fills it. The alpha, color filter, dither and filter-bitmap setters all adjust
 * that same Paint. The size reported to layouts is the bitmap's own pixel size.
 */
package app.config;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    private final int height;
    private final RectF rect;
    private final Paint paint;
    private final int width;

    public CircleBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.rect = new RectF();
        Paint paint = new Paint();
        this.paint = paint;
        paint.setAntiAlias(true);
        this.paint.setDither(true);
        Paint paint2 = this.paint;
        // The shader has no local matrix, so the bitmap is not scaled to the bounds; where the
        // oval reaches past the bitmap, CLAMP repeats its edge pixels.
        paint2.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        // rect stays empty until bounds are set, so nothing shows before setBounds.
        canvas.drawOval(this.rect, this.paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.width;
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners outside the oval stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Square bounds give a circle, e.g. bounds 0,0,120,120 draw a circle of diameter 120.
        this.rect.set(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        // Skips the redraw when the alpha is unchanged.
        if (this.paint.getAlpha() != alpha) {
            this.paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    @Override
    public void setDither(boolean dither) {
        this.paint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        this.paint.setFilterBitmap(filter);
        invalidateSelf();
    }
}
