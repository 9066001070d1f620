/*
 * Wraps a start-for-result call in a small builder: builder(context) creates a Builder, setIntent
 * and setCallback store the intent and listener, and start hands all three to
 * ProxyActivity.startActivityForResult. Each setter returns the same Builder so calls can be
 * chained. start should come last, since it reads whatever fields are set at that moment.
 */
package app.activityresult;

import android.content.Context;
import android.content.Intent;

import com.gun0912.tedonactivityresult.ProxyActivity;

import com.gun0912.tedonactivityresult.listener.OnActivityResultListener;

public class ActivityResultStarter {

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private Context context;
        private Intent intent;
        private OnActivityResultListener callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        public Builder setCallback(OnActivityResultListener callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Nothing is checked here; fields never set are passed on as null to ProxyActivity.startActivityForResult.
         */
        public void start() {
            ProxyActivity.startActivityForResult(context, intent, callback);
        }
    }
}
