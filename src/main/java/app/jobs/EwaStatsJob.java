/*
 * Fetches the current month's EWA statistics with an authorized GET, decrypts the reply and
 * reports the outcome only by posting a ResultHolder on the default EventBus, so callers learn the
 * result through subscribers. onRun reads the access token from the shared preferences and, on an
 * invalid-token reply, asks refreshAuthToken for a new one and calls itself again. Every failure
 * branch posts a ResultHolder with a status constant and null data instead of throwing.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ResultHolder;
import app.ewa.model.EwaStats;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class EwaStatsJob extends BaseJob {
    private static final String TAG = "EwaStatsJob";
    /**
     * Shared by all instances of this class; each construction increments it, so it always holds
     * the number of the newest instance created.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobNumber = jobCounter.incrementAndGet();
    /**
     * Counts onRun calls on this instance, including the recursive call after a token refresh, and
     * so limits refreshing to one attempt.
     */
    private int retryCount;

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception inside its request and reports it as an event, so only a
        // Throwable that is not an Exception can reach this method.
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently constructed instance does any work: with jobs #1 and #2 created,
        // the counter reads 2, so #1 returns without posting anything and #2 proceeds.
        if (jobCounter.get() != 0 && this.jobNumber != jobCounter.get()) {
            return;
        }

        retryCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // A missing token falls back to an empty string, so the request is still sent with an
            // empty Authorization header.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = AppConstants.BASE_URL + AppConstants.GET_EWA_CURRENT_MONTH_STATS;
            Log.d(TAG, "GET_EWA_CURRENT_MONTH_STATS url: " + url);

            String responseBody = client.newCall(new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build()).execute().body().string();
            // The server body is encrypted; every check below works on the decrypted text.
            String decrypted = CryptoUtils.decrypt(responseBody);
            Log.d(TAG, "GET_EWA_CURRENT_MONTH_STATS encResult: " + responseBody);
            Log.d(TAG, "GET_EWA_CURRENT_MONTH_STATS Response: " + decrypted);

            if(decrypted != null) {
                // A reply containing the unavailability marker anywhere is reported as
                // TEMPORARILY_UNAVAILABLE without JSON parsing.
                if(!decrypted.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject obj = new JSONObject(decrypted);
                        if (obj.has("status") && obj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // The status is matched case-insensitively but posted as received, so
                            // its case may differ from AppConstants.SUCCESS.
                            String responseStr = obj.getString("status");
                            JSONObject data = obj.getJSONObject("data");
                            EwaStats stats = new EwaStats().parseJson(data);
                            EventBus.getDefault().post(new ResultHolder(responseStr, stats));
                        } else if(obj.has("error") && obj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // The first run sets retryCount to 1, so a refresh is tried and onRun
                            // runs again with retryCount 2; a second invalid-token reply then
                            // posts ERROR instead of refreshing again.
                            if(retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The recursive call repeats the whole request with the
                                    // refreshed token and posts its own result; it passes the
                                    // newest-instance check only if no other job of this class was
                                    // created meanwhile.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new ResultHolder(AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new ResultHolder(AppConstants.ERROR, null));
                            }
                        } else {
                            // unexpected response
                            EventBus.getDefault().post(new ResultHolder(AppConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new ResultHolder(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new ResultHolder(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new ResultHolder(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Network, I/O and decryption failures end here and post ERROR with no data.
            EventBus.getDefault().post(new ResultHolder(AppConstants.ERROR, null));
        }
    }



    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onAdded() {

    }
}
