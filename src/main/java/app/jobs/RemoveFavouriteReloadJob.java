/*
 * Asks the server to remove a favourite reload entry by posting a JSON body that holds the id
 * given at construction, then reports the outcome as a StringWrapper on the default EventBus. Only
 * the newest constructed instance sends the request. On an invalid-token reply the job refreshes
 * the token and reruns onRun once, counting passes in retryCount.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.StringWrapper;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class RemoveFavouriteReloadJob extends BaseJob {

    private static final String TAG = "RemoveFavouriteReloadJob";

    private int retryCount;
    private final int userId;

    /**
     * This is a static field of this class alone, so only instances of this class compete to be
     * the newest.
     */
    private final static AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId = instanceCounter.incrementAndGet();

    public RemoveFavouriteReloadJob(int userId) {
        this.userId = userId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance does the request
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            return;
        }
        // The first pass sees 1 and the rerun after a refresh sees 2, which is what limits the
        // refresh to one attempt.
        retryCount++;
        try {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_REMOVE_FAVOURITE_RELOAD;
            MediaType postType = MediaType.parse("application/json; charset=utf-8");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // The id is written as a quoted JSON string, so a userId of 42 produces the body
            // {"id":"42"}.
            String files = "{\"id\":\"" + userId + "\"}";
            RequestBody body = RequestBody.create(postType, files);
            // Unlike the profile request, this body is parsed as plain JSON without decryption.
            // The token comes from the same preferences file and is empty when none is stored.
            String json = okHttpClient.newCall(new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build()).execute().body().string();

            if (json != null) {
                if (!json.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject response = new JSONObject(json);
                        // On success the wrapper carries the status text exactly as the server
                        // sent it, so its letter case may differ from SUCCESS.
                        if (response.has("status") && response.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            StringWrapper wrapper = new StringWrapper(response.getString("status"));
                            EventBus.getDefault().post(wrapper);
                        } else if (response.has("error") && response.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // A second invalid-token reply finds retryCount at 2 and posts ERROR
                            // instead of refreshing again.
                            if (retryCount < 2) {
                                // Refresh the token and run again
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun repeats the newest-instance check and re-reads the
                                    // refreshed token, and it posts its own event.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new StringWrapper(AppConstants.INVALID_TOKEN));
                                }
                            } else {
                                EventBus.getDefault().post(new StringWrapper(AppConstants.ERROR));
                            }
                        } else {
                            EventBus.getDefault().post(new StringWrapper(AppConstants.ERROR));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A malformed reply is reported as ERROR here, while a failed call or body
                        // read posts a null wrapper below.
                        EventBus.getDefault().post(new StringWrapper(AppConstants.ERROR));
                    }
                } else {
                    EventBus.getDefault().post(new StringWrapper(AppConstants.TEMPORARILY_UNAVAILABLE));
                }
            } else {
                EventBus.getDefault().post(new StringWrapper(AppConstants.ERROR));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new StringWrapper(null));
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
