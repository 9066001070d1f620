/*
 * Signs the user out on the server with the given access token and then empties this app's shared
 * preferences. onRun returns early unless this is the newest SignOutJob, posts an empty JSON body,
 * parses the reply and clears the preference file. No event is posted, and errors are only
 * printed.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class SignOutJob extends BaseJob {
    private static final String TAG = "SignOutJob";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet();

    private final String accessToken;

    public SignOutJob(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public void onAdded() {


    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job does the work
        if (sequence != instanceCounter.get()) {
            return;
        }
        try {
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_SIGNOUT;
            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            RequestBody body = RequestBody.create(JSON, "");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Uses the token passed to the constructor, not the one stored in preferences.
            Request.Builder requestBuilder = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, accessToken)
                    .post(body)
                    .url(url);

            Request request = requestBuilder.build();

            // The reply is parsed without decryption. Preferences are cleared only after status
            // and data have both been read, so a network failure or a reply missing either key
            // throws past the clearing and leaves everything stored.
            String jsonResult = client.newCall(request).execute().body().string();

            JSONObject jsonObject = new JSONObject(jsonResult);
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("data");
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(AppConstants.ACCESS_TOKEN);
            prefsEditor.remove(AppConstants.REFRESH_TOKEN);
            // Per the SharedPreferences contract, clear is applied first at commit whatever order
            // the edits were made in, so the whole preference file ends up empty, tokens included.
            prefsEditor.clear();
            prefsEditor.commit();
            if (status != null) {
                if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                } else {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
