/*
 * start fetches the vibrator only when the VIBRATE permission is granted. It then reads the system
 * haptic setting and registers an observer that rereads it whenever it changes. stop drops the
 * vibrator and unregisters the observer, so vibrate does nothing before start or after stop.
 */
package app.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

// Vibrates on demand while the system haptic feedback setting is enabled.
public class HapticFeedback {
    private final Context context;
    private final ContentObserver observer;
    private Vibrator vibrator;
    private boolean hapticEnabled;
    private long lastVibrateTime;

    public HapticFeedback(Context context) {
        this.context = context;
        // With a null Handler, onChange is not posted to any particular Looper.
        this.observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                HapticFeedback.this.hapticEnabled = HapticFeedback.isHapticFeedbackEnabled(context);
            }
        };
    }

    private static boolean isHapticFeedbackEnabled(Context context) {
        // A missing setting reads as 0, so haptics count as on only when the value is exactly 1.
        int setting = Settings.System.getInt(context.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        return setting == 1;
    }

    private boolean hasVibratePermission(Context context) {
        PackageManager pm = context.getPackageManager();
        int res = pm.checkPermission(Manifest.permission.VIBRATE, context.getPackageName());
        return res == PackageManager.PERMISSION_GRANTED;
    }

    public void start() {
        if (hasVibratePermission(context)) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        hapticEnabled = isHapticFeedbackEnabled(context);
        Uri hapticFeedbackUri = Settings.System.getUriFor(
                Settings.System.HAPTIC_FEEDBACK_ENABLED);
        ContentResolver resolver = context.getContentResolver();
        // notifyForDescendants is false, so only this setting's own URI triggers onChange.
        resolver.registerContentObserver(hapticFeedbackUri, false, observer);
    }

    public void stop() {
        vibrator = null;
        context.getContentResolver().unregisterContentObserver(observer);
    }

    public void vibrate() {
        if (vibrator == null || !hapticEnabled) {
            return;
        }

        long now = SystemClock.uptimeMillis();
        // Pulses are 50 ms long and at least 125 ms apart: calls at uptime 1000 and 1100 vibrate
        // once, and a call at 1125 vibrates again.
        if (now - lastVibrateTime >= 125L) {
            vibrator.vibrate(50L);
            lastVibrateTime = now;
        }
    }
}
