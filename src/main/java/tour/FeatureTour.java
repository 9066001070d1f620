package tour;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * A feature tour over the activity's window: after the delay (seconds) a dimming layer is shown
 * for the duration (seconds). clear removes any tour still shown on the activity.
 */
public class FeatureTour {

    private static final String TAG = "feature_tour";

    private final Activity activity;
    private int style;
    private int duration;
    private int delay;

    private FeatureTour(Activity activity) {
        this.activity = activity;
    }

    public static FeatureTour with(Activity activity) {
        return new FeatureTour(activity);
    }

    public static void clear(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View layer = decor.findViewWithTag(TAG);
        if (layer != null) {
            decor.removeView(layer);
        }
    }

    public FeatureTour setStyle(int style) {
        this.style = style;
        return this;
    }

    public FeatureTour setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public FeatureTour setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public void show() {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final View layer = new View(activity);
        layer.setTag(TAG);
        layer.setBackgroundColor(style == 0 ? Color.argb(160, 0, 0, 0) : Color.argb(160, 255, 255, 255));
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                decor.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                decor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        decor.removeView(layer);
                    }
                }, duration * 1000L);
            }
        }, delay * 1000L);
    }
}
