/*
 * Marks one notification as read by POSTing an empty JSON object to a URL ending in the
 * notification's id, then posts the outcome on the default EventBus as a RangePair of status and
 * data. A class-wide counter numbers each job, and a synchronized map keeps the newest number per
 * notification id. Only the latest job for a given notification runs, while jobs for different
 * notifications do not block each other. On an INVALID_TOKEN reply the job calls refreshAuthToken
 * and, if that reports success, reruns onRun once.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.RangePair;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

/**
 * MarkNotificationReadJob - Job to mark a notification as read
 * <p>
 * Marks a specific notification as read by its ID.
 */
public class MarkNotificationReadJob extends BaseJob {

    private static final String TAG = "MarkNotificationReadJob";
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Keyed by notification id and written in the constructor; building a newer job for the same
     * id replaces the entry and so marks the older job stale.
     */
    private static final Map<String, Integer> latestRequestIds = Collections.synchronizedMap(new HashMap<String, Integer>());

    private final String notificationId;
    private final int requestId;
    /**
     * Counts entries into onRun, including the rerun after a token refresh, which caps refreshes
     * at one per job.
     */
    private int attemptCount;

    public MarkNotificationReadJob(String notificationId) {
        this.requestId = requestCounter.incrementAndGet();
        this.notificationId = notificationId;
        latestRequestIds.put(notificationId, requestId);
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        try {
            // Check for stale requests
            Integer latestRequestId = latestRequestIds.get(notificationId);
            // A null entry lets the job run; otherwise only the job whose id is still stored
            // proceeds, and a stale one returns without posting.
            if (latestRequestId != null && requestId != latestRequestId) {
                return;
            }

            attemptCount++;

            // Build HTTP client
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // The notification id is appended directly to the endpoint path; the body itself
            // carries no fields.
            String endpoint = AppConstants.BASE_URL + AppConstants.POST_NOTIFICATION_MARK_AS_READ + notificationId;

            // Build empty JSON body
            JSONObject body = new JSONObject();
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    body.toString()
            );

            Log.d(TAG, "POST_NOTIFICATION_MARK_AS_READ url: " + endpoint);

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Authorization comes from the stored access token, or an empty string when none is
            // stored.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(endpoint)
                    .build();

            // Blocking call with 60-second timeouts; timeouts and network failures throw into the
            // outer catch, which posts RangePair(null, null).
            String response = httpClient.newCall(request).execute().body().string();
            Log.d(TAG, "POST_NOTIFICATION_MARK_AS_READ Response: " + response);

            // Here a null response maps to ERROR, while a response containing the
            // TEMPORARILY_UNAVAILABLE marker maps to that status.
            if (response == null) {
                EventBus.getDefault().post(new RangePair(AppConstants.ERROR, null));
            } else if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new RangePair(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            } else {
                try {
                    JSONObject responseJson = new JSONObject(response);

                    // On success the event carries the server's status and the text of "data";
                    // getString throws if "data" is missing, which the catch below turns into
                    // RangePair(null, null).
                    if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String status = responseJson.getString("status");
                        String data = responseJson.getString("data");
                        EventBus.getDefault().post(new RangePair(status, data));
                    } else if (responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // Trace: the first run sets attemptCount to 1, so a refresh is tried; the
                        // rerun raises it to 2, and a second INVALID_TOKEN then posts ERROR
                        // instead of refreshing again.
                        if (attemptCount < 2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // The rerun repeats the staleness check and posts its own event,
                                // and the return keeps this call from posting a second one; if a
                                // newer job for the same notification was built meanwhile, the
                                // rerun returns silently.
                                onRun();
                                return;
                            }
                            // Reached when refreshAuthToken returns null or a non-success status.
                            EventBus.getDefault().post(new RangePair(AppConstants.INVALID_TOKEN, null));
                        } else {
                            EventBus.getDefault().post(new RangePair(AppConstants.ERROR, null));
                        }
                    } else {
                        EventBus.getDefault().post(new RangePair(AppConstants.ERROR, null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Malformed JSON or a missing key ends here with both fields null, unlike the
                    // ERROR status used in the branches above.
                    EventBus.getDefault().post(new RangePair(null, null));
                }
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new RangePair(null, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Only Errors can reach this, since onRun catches every Exception.
        return null;
    }
}
