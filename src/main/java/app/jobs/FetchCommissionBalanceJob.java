/*
 * Fetches a balance from the commission-balance endpoint with an authorized GET and posts a
 * ValueKeyPair event: the status and data for a SUCCESS reply, TEMPORARILY_UNAVAILABLE when the
 * body mentions it, INVALID_TOKEN or ERROR for token failures, and null values otherwise. The
 * reply is parsed as plain JSON with no decryption. As in the sibling jobs, a static counter lets
 * only the latest constructed instance send, and an invalid-token reply triggers one token refresh
 * followed by a nested rerun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.events.AuthRefreshCompletedEvent;
import app.events.ValueKeyPair;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.INFLUENCER_COMMISSION_BALANCE_API;
import static app.config.AppConstants.INVALID_TOKEN;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class FetchCommissionBalanceJob extends BaseJob {
    private final int jobRunId;
    private int retryCount;

    private static final String TAG = "FetchCommissionBalanceJob";
    private static final AtomicInteger runCounter = new AtomicInteger(0);

    public FetchCommissionBalanceJob() {
        super();
        // Required i run always only the latest job, previous pending jobs will be ignored
        jobRunId = runCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Run only the latest job, ignore previous pending jobs
        if (runCounter.get() != 0 && jobRunId != runCounter.get()) return;
        retryCount++;

        try {

            // Shorter timeouts than the other jobs, 10 seconds to connect and read and 15 to
            // write, so a slow server soon ends in the outer catch as ValueKeyPair(null, null).
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS).build();

            // set url
            String mUrl = BASE_URL + INFLUENCER_COMMISSION_BALANCE_API;
            // build http request
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            // Read on every run, so the nested rerun after a refresh sends whatever token is
            // stored by then; an absent token sends an empty header value.
            String accessToken = prefs.getString(ACCESS_TOKEN, "");
            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, accessToken)
                    .get().url(mUrl).build();

            String resString = client.newCall(request).execute().body().string();
            // check whether response is temporarily unavailable
            if (!resString.contains(TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject jsonObj = new JSONObject(resString);
                    //get status
                    if (jsonObj.has("status")) {

                        String status = jsonObj.getString("status");
                        // data is read before the status is tested, so a reply with a status but
                        // no data key throws and the catch below posts ValueKeyPair(null, null)
                        // even when the status is SUCCESS.
                        String data = jsonObj.getString("data");

                        // A non-success status is not forwarded: its data is dropped and
                        // subscribers get ValueKeyPair(null, null), the same event as a parse
                        // failure.
                        if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                            EventBus.getDefault().post(new ValueKeyPair(status, data));
                        } else {
                            EventBus.getDefault().post(new ValueKeyPair(null, null));
                        }

                    } else if (jsonObj.has("error") && jsonObj.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                        // With retryCount at 1 on the first run the refresh is tried; the nested
                        // onRun raises it to 2, so a second invalid-token reply posts ERROR
                        // instead of refreshing again.
                        if (retryCount < 2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                // The nested call repeats the run-counter check, so if a newer job
                                // was constructed meanwhile it returns and this job posts nothing.
                                onRun(); // rerun to make action with the new access token
                            } else {
                                EventBus.getDefault().post(new ValueKeyPair(INVALID_TOKEN, null));
                            }
                        } else {
                            EventBus.getDefault().post(new ValueKeyPair(ERROR, null));
                        }
                    } else {
                        EventBus.getDefault().post(new ValueKeyPair(null, null));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new ValueKeyPair(null, null));
                }

            } else {
                EventBus.getDefault().post(new ValueKeyPair(TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ValueKeyPair(null, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
