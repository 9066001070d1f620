/*
 * Fetches one page of notifications for a given notification id, filtered by a search text, and
 * publishes the outcome as a JsonArrayEntry2 event on the default EventBus instead of returning
 * it. onRun builds a GET request carrying the stored access token and sorts the reply into
 * success, unavailable, expired-token or other. On an expired token it asks refreshAuthToken for a
 * new one and runs itself again. The static instanceCounter is shared by all instances, so
 * creating a newer job makes each older one of this class return without a request when it runs.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonArrayEntry2;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchNotificationsJob extends BaseJob {
    private static final String TAG = "FetchNotificationsJob";
    private final String search;
    private final int notificationId;
    /**
     * Counts onRun calls on this instance, including the re-entry after a token refresh; it is
     * what caps token refreshes at one per job.
     */
    private int retryCount;
    private final int page;
    private final int instanceId;
    /**
     * Shared by every instance of this class; each constructor call takes the next value as that
     * job's instanceId, so the highest value marks the newest job.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public FetchNotificationsJob(int page, String search, int notificationId) {
        this.instanceId = instanceCounter.incrementAndGet();
        this.page = page;
        this.search = search;
        this.notificationId=notificationId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (instanceCounter.get() != 0 && this.instanceId != instanceCounter.get()) return;
        // Counted before the request so the token branch sees it: the first run has 1 and may
        // refresh once; the re-entered run has 2, and if the token is rejected again it posts
        // ERROR instead of refreshing.
        retryCount++;
        try {
            // A new client is built on each run with 60-second connect, write and read timeouts; a
            // timeout throws into the final catch and publishes a (null, null) event.
            okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
            // The search text is URL-encoded, so spaces or reserved characters stay within the
            // search parameter.
            String url = AppConstants.BASE_URL + AppConstants.GET_NOTIFICATIONS_API +"/"+notificationId
                    +"?page=" + page
                    +"&search=" + URLEncoder.encode(String.valueOf(search), "UTF-8");

            // The url takes the search through String.valueOf, so a null search is sent as the
            // text null rather than failing.
            Log.d(TAG, "GET_NOTIFICATIONS_API url: " +url);

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // The stored access token goes into the authorization header as stored; with none
            // stored the header is empty and the server's reply decides the outcome.
            okhttp3.Request httpRequest = new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,sharedPref.getString(AppConstants.ACCESS_TOKEN,""))
                    .get().url(url).build();

            // Blocking call; the whole body is read into one string before any check.
            String result = httpClient.newCall(httpRequest).execute().body().string();

            Log.d(TAG, "GET_NOTIFICATIONS_API result: " +result);

            // The unavailable marker is searched as plain text before parsing, so a non-JSON reply
            // containing it still gives a TEMPORARILY_UNAVAILABLE event instead of a parse
            // failure.
            if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObject = new JSONObject(result);
                // Status is matched ignoring case, and the event carries the status text exactly
                // as the server sent it.
                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    String status = jsonObject.getString("status");
                    // A missing or JSON-null data posts ERROR; data that is present but not an
                    // array makes getJSONArray throw, which ends in the (null, null) event.
                    if (jsonObject.has("data") && (!jsonObject.isNull("data")) && jsonObject.getJSONArray("data") != null) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        org.greenrobot.eventbus.EventBus.getDefault().post(new JsonArrayEntry2(status, data));
                    } else {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new JsonArrayEntry2(AppConstants.ERROR, null));
                    }
                } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    if(retryCount<2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                            this.onRun();
                        else org.greenrobot.eventbus.EventBus.getDefault().post(new JsonArrayEntry2(AppConstants.INVALID_TOKEN, null));
                    }
                    else  org.greenrobot.eventbus.EventBus.getDefault().post(new JsonArrayEntry2(AppConstants.ERROR, null));
                } else {
                    // Any other reply, such as a failure status without the token error, posts an
                    // event with null status and null data.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new JsonArrayEntry2(null, null));
                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new JsonArrayEntry2(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Parse, network and encoding failures all end in this (null, null) event, the same as
            // an unrecognized reply, so a listener cannot tell them apart.
            org.greenrobot.eventbus.EventBus.getDefault().post(new JsonArrayEntry2(null, null));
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
