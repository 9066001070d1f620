package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A named analytics event with text properties, recorded through Firebase Analytics.
 */
public class AnalyticsEvent {

    private final String name;
    private final Bundle params = new Bundle();

    public AnalyticsEvent(String name) {
        this.name = name;
    }

    public AnalyticsEvent addProperty(String key, String value) {
        params.putString(key, value);
        return this;
    }

    public void logEvent(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }
}
