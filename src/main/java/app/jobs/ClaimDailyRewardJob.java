/*
 * Claims the daily reward by POSTing an empty JSON object to the claim endpoint with the stored
 * access token, and reports the result as a DailyRewardClaimedEvent on the default EventBus. Only
 * the newest constructed instance does the request, gated by the shared static counter. A success
 * status posts the integer from data. An INVALID_TOKEN error triggers one token refresh through
 * the base job and a recursive rerun of onRun. Other outcomes post ERROR, TEMPORARILY_UNAVAILABLE
 * or a null status.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.DailyRewardClaimedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ClaimDailyRewardJob extends BaseJob {

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId;
    private static final String TAG = ClaimDailyRewardJob.class.getSimpleName();

    /**
     * Counts onRun calls on this instance, including the recursive one after a token refresh, and
     * so limits refreshes to one.
     */
    private int retryCount;

    public ClaimDailyRewardJob() {
        jobId = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does the work
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            // Older instances return here without posting anything, so subscribers hear only from
            // the newest job.
            return;
        }

        retryCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            final String url = AppConstants.BASE_URL + AppConstants.POST_CLAIM_DAILY_REWARD;
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            JSONObject jsonObject = new JSONObject();
            // The body is always {} since nothing is put into the object.
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());

            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String res = client.newCall(request).execute().body().string();

            if (res != null) {

                // A response containing the unavailable marker is reported as unavailable without
                // being parsed as JSON.
                if (res.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    // The amount is 0 in every event except the success one.
                    EventBus.getDefault().post(new DailyRewardClaimedEvent(AppConstants.TEMPORARILY_UNAVAILABLE, 0));
                } else {
                    try {
                        JSONObject responseJson = new JSONObject(res);

                        if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // data must be an integer here; if it is missing or not numeric,
                            // getInt throws and the catch posts a null status.
                            EventBus.getDefault().post(new DailyRewardClaimedEvent(responseJson.getString("status"), responseJson.getInt("data")));
                        } else if (responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // The first run sets retryCount to 1, so an INVALID_TOKEN reply
                            // refreshes the token and reruns; the rerun sets it to 2, so a second
                            // INVALID_TOKEN posts ERROR instead of looping.
                            if (retryCount < 2) {
                                // A null result is handled the same as a refresh that did not
                                // succeed.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null) {
                                    if (refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The rerun sends a fresh request and posts its own event;
                                        // nothing more is posted here after it returns.
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new DailyRewardClaimedEvent(AppConstants.INVALID_TOKEN, 0));
                                    }
                                } else {
                                    EventBus.getDefault().post(new DailyRewardClaimedEvent(AppConstants.INVALID_TOKEN, 0));
                                }
                            } else {
                                EventBus.getDefault().post(new DailyRewardClaimedEvent(AppConstants.ERROR, 0));
                            }
                        } else {
                            EventBus.getDefault().post(new DailyRewardClaimedEvent(AppConstants.ERROR, 0));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A null status marks a parse failure, so subscribers must handle null as
                        // well as the named constants.
                        EventBus.getDefault().post(new DailyRewardClaimedEvent(null, 0));
                    }
                }
            } else
                EventBus.getDefault().post(new DailyRewardClaimedEvent(AppConstants.ERROR, 0));

        } catch (Exception e) {
            // Unlike the inner catch, this one does not print the stack trace.
            EventBus.getDefault().post(new DailyRewardClaimedEvent(null, 0));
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
