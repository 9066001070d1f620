/*
 * Reads the PageIndicatorView styled attributes into a shared Indicator object, clamping
 * out-of-range values and falling back to defaults. applyAttributes obtains the TypedArray, runs
 * the selection, color, animation and shape readers in that order, then recycles the array. The
 * order matters because readShapeAttrs checks the animation type that readAnimationAttrs has just
 * stored to decide whether the stroke is kept. Integer attribute values are mapped to animation,
 * RTL and orientation enums by fixed tables.
 */
package app.ui.indicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.R;

import com.smarteist.autoimageslider.IndicatorView.draw.data.RtlMode;
import com.smarteist.autoimageslider.IndicatorView.draw.data.Indicator;
import com.smarteist.autoimageslider.IndicatorView.draw.data.Orientation;
import utils.DimensionUtils;

public class IndicatorAttrReader {
    /**
     * The Indicator passed in is written to directly, and callers read the parsed settings from
     * that same object.
     */
    private Indicator params;

    public IndicatorAttrReader(Indicator params) {
        this.params = params;
    }

    /**
     * Copies the piv_viewPager resource id, piv_autoVisibility (default true) and piv_dynamicCount
     * (default false) to their setters, then resolves count and selection.
     */
    private void readSelectionAttrs(TypedArray typedArray) {
        int indicatorBackgroundResId = typedArray.getResourceId(R.styleable.PageIndicatorView_piv_viewPager, -1);
        boolean autoVisibility = typedArray.getBoolean(R.styleable.PageIndicatorView_piv_autoVisibility, true);
        boolean interactiveAnimation = typedArray.getBoolean(R.styleable.PageIndicatorView_piv_dynamicCount, false);
        int count = typedArray.getInt(R.styleable.PageIndicatorView_piv_count, -1);
        // A missing count attribute is read as -1 and becomes 3 indicators.
        if (count == -1) {
            count = 3;
        }
        int selectedPosition = typedArray.getInt(R.styleable.PageIndicatorView_piv_select, 0);
        // Selection is clamped to 0..count-1, so count 5 with piv_select 9 gives 4. With count 0
        // only the lower bound applies.
        if (selectedPosition < 0) {
            selectedPosition = 0;
        } else if (count > 0 && selectedPosition > count - 1) {
            selectedPosition = count - 1;
        }

        params.setViewPagerId(indicatorBackgroundResId);
        params.setAutoVisibility(autoVisibility);
        params.setDynamicCount(interactiveAnimation);
        params.setCount(count);
        params.setSelectedPosition(selectedPosition);
        // All three position fields start at the same value.
        params.setSelectingPosition(selectedPosition);
        params.setLastSelectedPosition(selectedPosition);
    }

    private void readColorAttrs(TypedArray typedArray) {
        // When the attributes are absent, unselected defaults to translucent white and selected to
        // opaque white.
        int unselectedColor = typedArray.getColor(R.styleable.PageIndicatorView_piv_unselectedColor, Color.parseColor("#33ffffff"));
        int selectedColor = typedArray.getColor(R.styleable.PageIndicatorView_piv_selectedColor, Color.parseColor("#ffffff"));
        params.setUnselectedColor(unselectedColor);
        params.setSelectedColor(selectedColor);
    }

    private void readAnimationAttrs(TypedArray typedArray) {
        // piv_interactiveAnimation feeds setInteractiveAnimation. The duration defaults to 350,
        // and a negative value is raised to 0.
        boolean autoPlay = typedArray.getBoolean(R.styleable.PageIndicatorView_piv_interactiveAnimation, false);
        int autoPlayDuration = typedArray.getInt(R.styleable.PageIndicatorView_piv_animationDuration, 350);
        if (autoPlayDuration < 0) {
            autoPlayDuration = 0;
        }

        int animationTypeValue = typedArray.getInt(R.styleable.PageIndicatorView_piv_animationType, IndicatorAnimationType.NONE.ordinal());
        // The default is NONE's ordinal, which toAnimationType maps back to NONE. Any unknown
        // value also becomes NONE.
        IndicatorAnimationType animationType = toAnimationType(animationTypeValue);

        int autoPlayModeType = typedArray.getInt(R.styleable.PageIndicatorView_piv_rtl_mode, RtlMode.Off.ordinal());
        RtlMode autoPlayMode = toAutoPlayMode(autoPlayModeType);

        params.setAnimationDuration(autoPlayDuration);
        params.setInteractiveAnimation(autoPlay);
        params.setAnimationType(animationType);
        params.setAutoPlayMode(autoPlayMode);
    }

    private void readShapeAttrs(TypedArray typedArray) {
        int orientation = typedArray.getInt(R.styleable.PageIndicatorView_piv_orientation, Orientation.HORIZONTAL.ordinal());
        // Dimensions are read in pixels and truncated to int. The defaults are 6dp radius and 8dp
        // spacing, and each is clamped to at least 0.
        int radius = (int) typedArray
                .getDimension(R.styleable.PageIndicatorView_piv_radius, DimensionUtils.dpToPx(6));
        if (radius < 0) {
            radius = 0;
        }

        int padding = (int) typedArray
                .getDimension(R.styleable.PageIndicatorView_piv_padding, DimensionUtils.dpToPx(8));
        if (padding < 0) {
            padding = 0;
        }

        // Scale factor is clamped to 0.3..1.0, so 0.1 becomes 0.3 and 1.5 becomes 1.0.
        float scaleFactor = typedArray.getFloat(R.styleable.PageIndicatorView_piv_scaleFactor, 0.7F);
        if (scaleFactor < 0.3F) {
            scaleFactor = 0.3F;
        } else if (scaleFactor > 1.0F) {
            scaleFactor = 1.0F;
        }

        int stroke = (int) typedArray
                .getDimension(R.styleable.PageIndicatorView_piv_strokeWidth, DimensionUtils.dpToPx(1));
        // The stroke may not exceed the radius, so radius 4 with stroke 6 keeps 4.
        if (stroke > radius) {
            stroke = radius;
        }

        // Only the fill animation uses a stroke.
        int stroke2 = 0;
        if (params.getAnimationType() == IndicatorAnimationType.FILL) {
            stroke2 = stroke;
        }

        params.setRadius(radius);
        params.setOrientation(toOrientation(orientation));
        params.setPadding(padding);
        params.setScaleFactor(scaleFactor);
        params.setStroke(stroke2);
    }

    /**
     * Maps 0..9 one-to-one to the ten listed types. Any other value, including negatives, gives
     * NONE.
     */
    private IndicatorAnimationType toAnimationType(int animationType) {
        if (animationType == 0) {
            return IndicatorAnimationType.NONE;
        } else if (animationType == 1) {
            return IndicatorAnimationType.COLOR;
        } else if (animationType == 2) {
            return IndicatorAnimationType.SCALE;
        } else if (animationType == 3) {
            return IndicatorAnimationType.WORM;
        } else if (animationType == 4) {
            return IndicatorAnimationType.SLIDE;
        } else if (animationType == 5) {
            return IndicatorAnimationType.FILL;
        } else if (animationType == 6) {
            return IndicatorAnimationType.THIN_WORM;
        } else if (animationType == 7) {
            return IndicatorAnimationType.DROP;
        } else if (animationType == 8) {
            return IndicatorAnimationType.SWAP;
        } else if (animationType == 9) {
            return IndicatorAnimationType.SCALE_DOWN;
        } else {
            return IndicatorAnimationType.NONE;
        }
    }

    /**
     * Static and public. 0 gives On, 1 gives Off, and 2 or any other value gives Auto.
     */
    public static RtlMode toAutoPlayMode(int autoPlayModeType) {
        if (autoPlayModeType == 0) {
            return RtlMode.On;
        } else if (autoPlayModeType == 1) {
            return RtlMode.Off;
        } else if (autoPlayModeType == 2) {
            return RtlMode.Auto;
        } else {
            return RtlMode.Auto;
        }
    }

    /**
     * Only 0 means horizontal. Every other value, including unknown ones, gives vertical.
     */
    private Orientation toOrientation(int orientation) {
        return (orientation == 0) ?
                Orientation.HORIZONTAL :
                Orientation.VERTICAL;
    }

    public void applyAttributes(Context context, AttributeSet attrs) {
        // No default style attribute or resource is supplied, so values come from the XML
        // attributes or from each reader's defaults.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicatorView, 0, 0);

        readSelectionAttrs(typedArray);
        readColorAttrs(typedArray);
        readAnimationAttrs(typedArray);
        readShapeAttrs(typedArray);

        // This must come last, because the TypedArray must not be used after recycling.
        typedArray.recycle();
    }
}
