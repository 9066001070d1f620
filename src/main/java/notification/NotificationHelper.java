package notification;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * In-app notification banner: a push message received while a screen is open is shown across the
 * top of that screen and taken down after the timeout. make() prepares it, callers may colour
 * getView(), then show() puts it up.
 */
public class NotificationHelper {

    /** Banner kind and duration callers pass; 0 is the plain banner and the app-wide timeout. */
    public static final int TYPE_DEFAULT = 0;
    public static final int DURATION_DEFAULT = 0;

    private static final NotificationHelper INSTANCE = new NotificationHelper();

    private int timeout = 3000;
    private int duration;
    private ViewGroup root;
    private TextView view;

    public static NotificationHelper getInstance() {
        return INSTANCE;
    }

    /** Milliseconds a banner stays up when the caller gives no duration. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public static void make(View anchor, Activity activity, int type, String message, int duration) {
        INSTANCE.dismiss();
        if (activity != null) {
            INSTANCE.root = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            INSTANCE.root = anchor != null ? (ViewGroup) anchor.getRootView() : null;
        }
        if (INSTANCE.root == null) {
            return;
        }
        TextView banner = new TextView(INSTANCE.root.getContext());
        int padding = (int) (16 * banner.getResources().getDisplayMetrics().density);
        banner.setPadding(padding, padding * 2, padding, padding);
        banner.setTextColor(Color.WHITE);
        banner.setText(message);
        INSTANCE.view = banner;
        INSTANCE.duration = duration > 0 ? duration : INSTANCE.timeout;
    }

    public View getView() {
        return view;
    }

    public void show() {
        final TextView banner = view;
        if (banner == null || root == null || banner.getParent() != null) {
            return;
        }
        root.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        banner.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (banner.getParent() != null) {
                    ((ViewGroup) banner.getParent()).removeView(banner);
                }
            }
        }, duration);
    }

    private void dismiss() {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
