package app.jobs;

import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.events.RangePair;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * MarkNotificationReadJob - Job to mark a notification as read
 * <p>
 * Marks a specific notification as read by its ID.
 */
public class MarkNotificationReadJob extends BaseJob {

    private static final String TAG = "z8";
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final String notificationId;
    private final int requestId;
    private int attemptCount;

    public MarkNotificationReadJob(String notificationId) {
        this.requestId = requestCounter.incrementAndGet();
        this.notificationId = notificationId;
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
            if (requestId != requestCounter.get()) {
                return;
            }

            attemptCount++;

            // Build HTTP client
            a0_2 httpClient = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            // The id is appended to the path as-is, without URL encoding.
            String endpoint = AppConstants.BASE_URL + AppConstants.POST_NOTIFICATION_MARK_AS_READ + notificationId;

            // Build empty JSON body
            JSONObject body = new JSONObject();
            d0_2 requestBody = d0_2.d(
                    y_2.g("application/json; charset=utf-8"),
                    body.toString()
            );

            Log.d(TAG, "POST_NOTIFICATION_MARK_AS_READ url: " + endpoint);

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, 0);

            c0_2 request = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(requestBody)
                    .s(endpoint)
                    .b();

            String response = httpClient.b(request).i().a().E();
            Log.d(TAG, "POST_NOTIFICATION_MARK_AS_READ Response: " + response);

            // Here a null response maps to TEMPORARILY_UNAVAILABLE, while a response containing
            // that marker maps to ERROR, the reverse of what the names suggest.
            if (response == null) {
                c_2.c().l(new RangePair(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            } else if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                c_2.c().l(new RangePair(AppConstants.ERROR, null));
            } else {
                try {
                    JSONObject responseJson = new JSONObject(response);

                    if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String status = responseJson.getString("status");
                        // A success reply without "data" throws and is reported as a null-null
                        // pair.
                        String data = responseJson.getString("data");
                        c_2.c().l(new RangePair(status, data));
                    } else if (responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // One refresh-and-rerun pass at most; attemptCount reaches 2 on the
                        // re-entered call.
                        if (attemptCount < 2) {
                            if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                onRun();
                                return;
                            }
                            c_2.c().l(new RangePair(AppConstants.INVALID_TOKEN, null));
                        } else {
                            c_2.c().l(new RangePair(AppConstants.ERROR, null));
                        }
                    } else {
                        c_2.c().l(new RangePair(AppConstants.ERROR, null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    c_2.c().l(new RangePair(null, null));
                }
            }
        } catch (Exception e) {
            // Any failure, including network errors, posts a pair with both values null.
            c_2.c().l(new RangePair(null, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
