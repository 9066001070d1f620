/*
 * Sends a claim request for one friend user id as a JSON POST that carries the stored access
 * token, then reports the outcome as a ValueHolder status on the default EventBus. A static
 * counter shared by all instances lets only the newest instance send the request. The response
 * body is parsed directly as JSON. An INVALID_TOKEN error triggers one token refresh and a
 * re-entry into onRun, which the attempts count limits.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.events.AuthRefreshCompletedEvent;
import app.events.ValueHolder;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import static app.config.AppConstants.*;

public class ClaimRequestJob extends BaseJob {
    private static final String TAG = "ClaimRequestJob";
    /**
     * Holds the counter value after incrementing; onRun runs the request only while this still
     * equals the shared counter.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Shared across instances; its value is the id of the most recently constructed job.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final String friendUserId;
    /**
     * Incremented on each entry into onRun, including the re-entry after a refresh, which bounds
     * the retry to one.
     */
    private int attempts;

    public ClaimRequestJob(String friendUserId) {
        super();
        // The id is stored once and reused unchanged if onRun re-enters after a token refresh.
        this.friendUserId = friendUserId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int currentRunCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance performs the request
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get())
            return;
        attempts++;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url = BASE_URL + CLIAM_REAERD;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // For a friendUserId of 42 the body is {"friendUserId":"42"}.
            String content = "{\"friendUserId\":\"" + friendUserId + "\"}";
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, content);
            Request request = new Request.Builder()
                    .header(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            // Exceptions from the call or the body read go to the outer catch and post ERROR.
            String decryptedResult = httpClient.newCall(request).execute().body().string();
            if (decryptedResult == null)
                EventBus.getDefault().post(new ValueHolder(ERROR));
            else if (decryptedResult.contains(TEMPORARILY_UNAVAILABLE))
                EventBus.getDefault().post(new ValueHolder(TEMPORARILY_UNAVAILABLE));
            else {
                try {
                    JSONObject jsonObject = new JSONObject(decryptedResult);
                    // Any status field is forwarded exactly as sent, whatever its value, so a
                    // failure status from the server reaches subscribers unchanged rather than as
                    // ERROR.
                    if (jsonObject.has("status")) {
                        String status = jsonObject.getString("status");
                        EventBus.getDefault().post(new ValueHolder(status));
                    } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                        // Retry once after a successful token refresh
                        if (attempts < 2) {
                            // A null or failed refresh posts INVALID_TOKEN, and so does a second
                            // INVALID_TOKEN after the retry, so subscribers see the same status in
                            // both cases.
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS))
                                onRun();
                            else
                                EventBus.getDefault().post(new ValueHolder(INVALID_TOKEN));
                        } else
                            EventBus.getDefault().post(new ValueHolder(INVALID_TOKEN));
                    } else
                        EventBus.getDefault().post(new ValueHolder(ERROR));
                } catch (Exception x) {
                    // A body that is not valid JSON, or a non-string error field, lands here, is
                    // logged and is reported as ERROR.
                    x.printStackTrace();
                    EventBus.getDefault().post(new ValueHolder(ERROR));
                }
            }
        } catch (Exception x) {
            // Exceptions from the network call or the body read are reported as ERROR without
            // logging.
            EventBus.getDefault().post(new ValueHolder(ERROR));
        }
    }
}
