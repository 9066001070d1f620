/*
 * Updates the user's display name and language with an authorized PUT and reports the outcome as a
 * JsonTitle event on the default EventBus, with the status in the second argument. The body is
 * plain JSON built by hand, and the reply is read as unencrypted JSON. The server's own status
 * string is passed through, while parse failures and exceptions become ERROR and a
 * temporarily-unavailable reply keeps its own status. Only the newest instance runs.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.JsonTitle;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class UpdateProfileJob extends Job {

    private final static String TAG = "UpdateProfileJob";
    private static final AtomicInteger sCounter = new AtomicInteger(0);
    private final String displayName, language;
    private final int jobId;

    public UpdateProfileJob(String _displayName, String _language) {

        // Priority 1, waits for a network connection, and is persisted so the job survives an app
        // restart.
        super(new Params(1).requireNetwork().persist());

        jobId = sCounter.incrementAndGet();
        displayName = _displayName;
        language = _language;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // Passes only for the most recently constructed instance; older ones return with no
        // request and no event.
        if (sCounter.get() != 0 && jobId != sCounter.get()) {
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();

            String url = AppConstants.BASE_URL+AppConstants.PROFILE_NAME_API;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            // JSONObject.quote adds the surrounding quotes and escapes the text, e.g. displayName
            // Ann "A" and language en give {"display_name":"Ann \"A\"","language":"en"}.
            RequestBody body = RequestBody.create(JSON, "{\"display_name\":" + JSONObject.quote(displayName) + ",\"language\":" + JSONObject.quote(language) + "}");
            // Neither the body nor the reply goes through CryptoUtils, unlike the other jobs that
            // use the access token.
            String responseStr = client.newCall(new Request.Builder().addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "")).put(body).url(url).build()).execute().body().string();

            if (!responseStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    // A reply without a status key makes getString throw, which the catch below
                    // reports as ERROR.
                    String status = jsonObject.getString("status");
                    // Both branches post the same event, so subscribers receive the server's
                    // status unchanged whether or not it is SUCCESS.
                    if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                        EventBus.getDefault().post(new JsonTitle(null, status));
                    }
                    else {

                        EventBus.getDefault().post(new JsonTitle(null, status));
                    }
                }
                catch (Exception e) {

                    e.printStackTrace();
                    EventBus.getDefault().post(new JsonTitle(null, AppConstants.ERROR));
                }
            }
            else {

                EventBus.getDefault().post(new JsonTitle(null, AppConstants.TEMPORARILY_UNAVAILABLE));
            }
        }
        catch (Exception e) {

            // Network and I/O exceptions are reported as ERROR without printing a stack trace.
            EventBus.getDefault().post(new JsonTitle(null, AppConstants.ERROR));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        return null;
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {
    }
}
