/*
 * Sends the chosen language to the server as a PUT whose body is unencrypted JSON, then posts a
 * JsonObjectLabel whose second argument carries the outcome status. Unlike the sibling jobs it
 * extends Job directly and is queued as a persisted job that waits for network. Only the newest
 * instance sends.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.JsonObjectLabel;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class LanguageUpdateJob extends Job {
    private static final String TAG = "LanguageUpdateJob";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final String language;
    private final int jobId;

    public LanguageUpdateJob(String language) {
        // Priority 1; requireNetwork holds the job until the device is online, and persist stores
        // it so it survives a process restart.
        super(new Params(1).requireNetwork().persist());
        this.jobId = instanceCounter.incrementAndGet();
        this.language = language;
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does any work; jobs restored from an
        // earlier process run while none has been created in this one.
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            return;
        }

        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.UPDATE_LANGUAGE_API;

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

            // The value is placed between quotes as given; for example "en" yields
            // {"language":"en"}.
            String json = "{\"language\":\"" + this.language + "\"}";

            Log.d(TAG, "UPDATE_LANGUAGE_API url: " + url);
            Log.d(TAG, "UPDATE_LANGUAGE_API json: " + json);

            RequestBody body = RequestBody.create(mediaType, json);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url)
                    .build();

            // The reply body is read whole and used without decryption.
            String strResponse = client.newCall(request).execute().body().string();

            Log.d(TAG, "UPDATE_LANGUAGE_API result: " + strResponse);

            if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                try {

                    JSONObject mainJsonObject = new JSONObject(strResponse);
                    // getString throws when "status" is absent, and the inner catch turns that
                    // into ERROR.
                    String status = mainJsonObject.getString("status");

                    // Both branches post the same event, so subscribers receive the server's
                    // status verbatim whether or not it is success.
                    if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                        EventBus.getDefault().post(new JsonObjectLabel(null, status));
                    } else {
                        EventBus.getDefault().post(new JsonObjectLabel(null, status));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new JsonObjectLabel(null, AppConstants.ERROR));
                }

            } else {

                // The marker is checked before parsing and is passed on as its own status rather
                // than as ERROR.
                EventBus.getDefault().post(new JsonObjectLabel(null, AppConstants.TEMPORARILY_UNAVAILABLE));
            }

        } catch (Exception e) {

            // Request and network failures post ERROR, and onRun returns without throwing.
            EventBus.getDefault().post(new JsonObjectLabel(null, AppConstants.ERROR));
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
