/*
 * Fetches one page of favourites from the GET_FOREIGN_MT_SAVE_FAVOURITES endpoint and posts the
 * data array unparsed as a sticky JsonArrayEntry on the default EventBus. Because the event is
 * sticky, EventBus keeps the latest one for subscribers that register later. The reply is
 * decrypted and checked for success. An invalid-token reply gets one token refresh and a recursive
 * rerun; other failures post ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonArrayEntry;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForeignMtFavouritesJob extends BaseJob {

    private static final String TAG = "ForeignMtFavouritesJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Sent as the page_no query parameter.
     */
    private final int pageNo;
    /**
     * Counts onRun calls, including the recursive rerun, and limits token refreshes to one.
     */
    private int attempts;

    public ForeignMtFavouritesJob(int page) {
        pageNo = page;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable throwable, final int runCount, final int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        attempts++;
        final OkHttpClient httpClient;
        try {
            httpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

            // Page 3 gives the URL suffix "?page_no=3".
            final String url = AppConstants.BASE_URL + AppConstants.GET_FOREIGN_MT_SAVE_FAVOURITES + "?page_no=" + pageNo;
            Log.d(TAG, "GET_FOREIGN_MT_SAVE_FAVOURITES url: " + url);

            final SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            final Request request = new Request.Builder().header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();
            final Response response = httpClient.newCall(request).execute();
            final String serverRes = CryptoUtils.decrypt(response.body().string());
            // The log line prints the whole decrypted text, or "null" when decryption returned
            // null.
            Log.d(TAG, "GET_FOREIGN_MT_SAVE_FAVOURITES Response: " + serverRes);
            if (serverRes != null) {
                if (serverRes.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    // Unlike the other jobs shown, the unavailable marker is reported as ERROR
                    // here.
                    EventBus.getDefault().postSticky(new JsonArrayEntry(AppConstants.ERROR, null));
                } else {
                    try {
                        final JSONObject jsonObject = new JSONObject(serverRes);
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            final String status = jsonObject.getString("status");
                            // data must be a JSON array; an object or a missing field throws and
                            // posts ERROR through the catch below.
                            final JSONArray jsonData = jsonObject.getJSONArray("data");
                            // The received status string is passed on as is, with the same case
                            // the server sent.
                            EventBus.getDefault().postSticky(new JsonArrayEntry(status, jsonData));
                        } else {
                            if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // The first call has attempts 1 and may refresh; the rerun has 2,
                                // so it posts ERROR rather than refreshing again.
                                if (attempts < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        onRun();// Retry the job
                                    } else {
                                        // The refresh failed or returned null, so subscribers
                                        // receive INVALID_TOKEN.
                                        EventBus.getDefault().postSticky(new JsonArrayEntry(AppConstants.INVALID_TOKEN, null));
                                    }
                                } else {
                                    EventBus.getDefault().postSticky(new JsonArrayEntry(AppConstants.ERROR, null));
                                }
                            } else {
                                EventBus.getDefault().postSticky(new JsonArrayEntry(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().postSticky(new JsonArrayEntry(AppConstants.ERROR, null));
                    }
                }
            } else {
                EventBus.getDefault().postSticky(new JsonArrayEntry(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Network failures and a null response body end here with a sticky ERROR.
            EventBus.getDefault().postSticky(new JsonArrayEntry(AppConstants.ERROR, null));
        }
    }
}
