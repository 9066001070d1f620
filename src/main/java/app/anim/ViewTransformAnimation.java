/*
 * Applies rotation, scale, translation, pivot and alpha to an Android View through a zero-length
 * Animation that stays applied after it ends. attach gives one instance per view and keeps it in a
 * weak map. Each transform setter records the view's transformed bounds, changes its field, then
 * invalidates the parent over the union of the old and new bounds, so both the vacated area and
 * the newly covered area redraw. While drawing, the framework calls applyTransformation, which
 * builds the matrix from the current fields through applyTransform.
 */
package app.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformAnimation
extends Animation {
    // true when the device reports an SDK level below 11
    public static final boolean LEGACY_SDK;
    /**
     * Maps each view to its animation. Keys are weak, so an entry goes away once the view is
     * otherwise unreachable. The animation refers back to its view only through viewRef, which
     * stops the map value from keeping its own key alive.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> animations;
    private float alpha;
    // view bounds captured before the latest property change
    private final RectF bounds;
    private final Camera camera;
    private final Matrix matrix;
    /**
     * False until setPivotX or setPivotY is first called. While it is false, applyTransform uses
     * the view centre and ignores pivotX and pivotY.
     */
    private boolean pivotSet;
    private float pivotX;
    private float pivotY;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private float scaleX;
    private float scaleY;
    /**
     * Scratch rect for the bounds after a change; it is reused so that no RectF is allocated per
     * setter.
     */
    private final RectF tempBounds;
    private float translationX;
    private float translationY;
    private final WeakReference<View> viewRef;

    static {
        animations = new WeakHashMap<>();
        // Build.VERSION.SDK holds the SDK level as a String, so it is parsed to an int before the
        // comparison.
        boolean bl = Integer.valueOf(Build.VERSION.SDK) < 11;
        LEGACY_SDK = bl;
    }

    /**
     * Alpha and scale start at 1 and everything else at 0, which gives an identity transform. A
     * zero duration with fillAfter keeps the transformation applied after the animation ends, so
     * the fields act as lasting view properties. The animation is installed on the view here, and
     * attach later compares the view's animation against it.
     */
    private ViewTransformAnimation(View view) {
        this.camera = new Camera();
        this.alpha = 1.0f;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.bounds = new RectF();
        this.tempBounds = new RectF();
        this.matrix = new Matrix();
        this.setDuration(0L);
        this.setFillAfter(true);
        view.setAnimation(this);
        this.viewRef = new WeakReference<View>(view);
    }

    /**
     * Builds the matrix in three steps: rotation about the pivot, then scale about the pivot, then
     * translation. Camera.getMatrix replaces the matrix contents, so rotation must come first, and
     * the later steps are post-concatenated on top of it. With no rotation the matrix is left as
     * passed in; computeBounds resets it beforehand.
     */
    private void applyTransform(Matrix matrix, View view) {
        float width = view.getWidth();
        float height = view.getHeight();
        boolean pivotSet = this.pivotSet;
        // The default pivot is the view centre, for example 50 for a view 100 px wide.
        float pivotX = pivotSet ? this.pivotX : width / 2.0f;
        float pivotY = pivotSet ? this.pivotY : height / 2.0f;
        float rotationX = this.rotationX;
        float rotationY = this.rotationY;
        float rotationZ = this.rotationZ;
        if (rotationX != 0.0f || rotationY != 0.0f || rotationZ != 0.0f) {
            Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            camera.getMatrix(matrix);
            camera.restore();
            // Moving the pivot to the origin before the camera rotation and back afterwards makes
            // the view turn about the pivot rather than its top-left corner.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
        float scaleX = this.scaleX;
        float scaleY = this.scaleY;
        if (scaleX != 1.0f || scaleY != 1.0f) {
            // postScale scales about the origin, so the translate that follows shifts by
            // -pivot*(scale-1). For example, with width 100, pivotX 50 and scaleX 2, the pivot
            // maps to 100 and is moved back by -(50/100)*(200-100) = -50, landing at 50.
            matrix.postScale(scaleX, scaleY);
            // keep the pivot point in place while scaling
            matrix.postTranslate(-(pivotX / width) * (scaleX * width - width), -(pivotY / height) * (scaleY * height - height));
        }
        // Translation is applied last, so it is in plain pixels and is not affected by scale or
        // rotation.
        matrix.postTranslate(this.translationX, this.translationY);
    }

    /**
     * Returns the cached animation for the view. It creates and registers a new one when none
     * exists or when the view's current animation is some other object, for example after another
     * Animation was set on it. A new instance starts from identity values, so earlier property
     * values are not carried over.
     */
    public static ViewTransformAnimation attach(View view) {
        WeakHashMap<View, ViewTransformAnimation> animations = ViewTransformAnimation.animations;
        ViewTransformAnimation animation = animations.get(view);
        if (animation == null || animation != view.getAnimation()) {
            animation = new ViewTransformAnimation(view);
            animations.put(view, animation);
        }
        return animation;
    }

    /**
     * Maps the view's own rect through the current transform and offsets it by left and top, which
     * gives the drawn area in the parent's coordinates. For example, a 100x50 view at left 10, top
     * 20 with translationX 30 gives (40, 20, 140, 70).
     */
    private void computeBounds(RectF rectF, View view) {
        rectF.set(0.0f, 0.0f, (float)view.getWidth(), (float)view.getHeight());
        Matrix matrix = this.matrix;
        matrix.reset();
        this.applyTransform(matrix, view);
        this.matrix.mapRect(rectF);
        rectF.offset((float)view.getLeft(), (float)view.getTop());
        // Orders the edges so that left <= right and top <= bottom before the rect is unioned and
        // rounded.
        if (rectF.right < rectF.left) {
            float f = rectF.right;
            rectF.right = rectF.left;
            rectF.left = f;
        }
        if (rectF.bottom < rectF.top) {
            float f = rectF.top;
            rectF.top = rectF.bottom;
            rectF.bottom = f;
        }
    }

    /**
     * Invalidates, on the parent, the union of the bounds captured before the change and the
     * bounds after it. Does nothing when the view has been collected or has no parent.
     */
    private void invalidateBounds() {
        View view = this.viewRef.get();
        if (view != null && view.getParent() != null) {
            RectF rectF = this.tempBounds;
            this.computeBounds(rectF, view);
            // After the union, the edges are rounded outward so that a partly covered pixel is
            // still invalidated; for example, 10.4..20.6 becomes 10..21.
            rectF.union(this.bounds);
            ((View)view.getParent()).invalidate((int)Math.floor(rectF.left), (int)Math.floor(rectF.top), (int)Math.ceil(rectF.right), (int)Math.ceil(rectF.bottom));
        }
    }

    /**
     * Must run before the field changes, because it stores the pre-change bounds that
     * invalidateBounds unions with the new ones.
     */
    private void updateBounds() {
        View view = this.viewRef.get();
        if (view != null) {
            this.computeBounds(this.bounds, view);
        }
    }

    /**
     * Every transform setter follows this pattern: return if the value is unchanged, record the
     * old bounds, assign the value, then invalidate the combined old and new area. Skipping equal
     * values avoids a redundant redraw.
     */
    public void setRotationZ(float value) {
        if (this.rotationZ != value) {
            this.updateBounds();
            this.rotationZ = value;
            this.invalidateBounds();
        }
    }

    public void setRotationX(float value) {
        if (this.rotationX != value) {
            this.updateBounds();
            this.rotationX = value;
            this.invalidateBounds();
        }
    }

    public void setRotationY(float value) {
        if (this.rotationY != value) {
            this.updateBounds();
            this.rotationY = value;
            this.invalidateBounds();
        }
    }

    public void setScaleX(float value) {
        if (this.scaleX != value) {
            this.updateBounds();
            this.scaleX = value;
            this.invalidateBounds();
        }
    }

    public void setScaleY(float value) {
        if (this.scaleY != value) {
            this.updateBounds();
            this.scaleY = value;
            this.invalidateBounds();
        }
    }

    public void setTranslationX(float value) {
        if (this.translationX != value) {
            this.updateBounds();
            this.translationX = value;
            this.invalidateBounds();
        }
    }

    public void setTranslationY(float value) {
        if (this.translationY != value) {
            this.updateBounds();
            this.translationY = value;
            this.invalidateBounds();
        }
    }

    /**
     * Converts an absolute x in parent coordinates into a translation from the layout position.
     * For example, left 40 and x 100 give translationX 60, which getX turns back into 100. Ignored
     * once the view is gone.
     */
    public void setX(float x) {
        View view = this.viewRef.get();
        if (view != null) {
            this.setTranslationX(x - (float)view.getLeft());
        }
    }

    public void setY(float y) {
        View view = this.viewRef.get();
        if (view != null) {
            this.setTranslationY(y - (float)view.getTop());
        }
    }

    /**
     * Ignores interpolatedTime: the result depends only on the current fields, which matches the
     * zero duration and fillAfter set in the constructor.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        View view = this.viewRef.get();
        if (view != null) {
            transformation.setAlpha(this.alpha);
            this.applyTransform(transformation.getMatrix(), view);
        }
    }

    public float getAlpha() {
        return this.alpha;
    }

    /**
     * Returns the stored value, which is 0 until set, not the view centre that drawing uses while
     * no pivot has been set.
     */
    public float getPivotX() {
        return this.pivotX;
    }

    public float getPivotY() {
        return this.pivotY;
    }

    public float getRotationZ() {
        return this.rotationZ;
    }

    public float getRotationX() {
        return this.rotationX;
    }

    public float getRotationY() {
        return this.rotationY;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    /**
     * Reads straight from the view, and returns 0 once the view has been collected.
     */
    public int getScrollX() {
        View view = this.viewRef.get();
        if (view == null) {
            return 0;
        }
        return view.getScrollX();
    }

    public int getScrollY() {
        View view = this.viewRef.get();
        if (view == null) {
            return 0;
        }
        return view.getScrollY();
    }

    public float getTranslationX() {
        return this.translationX;
    }

    public float getTranslationY() {
        return this.translationY;
    }

    /**
     * Layout left plus translationX; 0 when the view is gone.
     */
    public float getX() {
        View view = this.viewRef.get();
        if (view == null) {
            return 0.0f;
        }
        return (float)view.getLeft() + this.translationX;
    }

    public float getY() {
        View view = this.viewRef.get();
        if (view == null) {
            return 0.0f;
        }
        return (float)view.getTop() + this.translationY;
    }

    /**
     * Alpha does not change the bounds, so only the view itself is invalidated, not a region of
     * the parent.
     */
    public void setAlpha(float value) {
        if (this.alpha != value) {
            this.alpha = value;
            View view = this.viewRef.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    /**
     * The first call always proceeds, even for a value equal to the stored one, because it also
     * switches both axes from the centre default to stored pivots. The other axis then uses its
     * stored value, which is 0 if never set. For example, on a 200x100 view, setPivotX(10) alone
     * moves the Y pivot from 50 to 0.
     */
    public void setPivotX(float value) {
        if (!this.pivotSet || this.pivotX != value) {
            this.updateBounds();
            this.pivotSet = true;
            this.pivotX = value;
            this.invalidateBounds();
        }
    }

    public void setPivotY(float value) {
        if (!this.pivotSet || this.pivotY != value) {
            this.updateBounds();
            this.pivotSet = true;
            this.pivotY = value;
            this.invalidateBounds();
        }
    }
}
