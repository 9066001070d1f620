/*
 * Fetches one charity's details by unique id with an authorized GET and reports the outcome only
 * by posting a JsonEntryB on the default EventBus. onRun builds the request from the stored access
 * token and runs it synchronously. It passes the body through CryptoUtils.decrypt and maps the
 * JSON to a success, invalid-token, unavailable or error event. An invalid token triggers one
 * refreshAuthToken call and a recursive onRun, and the per-instance retryCount caps this, so a
 * second invalid-token answer posts ERROR. A static counter shared by all instances lets only the
 * most recently created job send its request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonEntryB;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CharityDetailsJob extends BaseJob {
    /**
     * Taken from the shared counter when the instance is built, so the first job gets 1, the next
     * 2, and so on; onRun compares it with the counter's current value.
     */
    private final int requestId = requestCounter.incrementAndGet();
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final String uniqueId;
    /**
     * Counts entries into onRun on this instance, including the recursive one after a token
     * refresh: the first run sets 1, the rerun sets 2, and at 2 an invalid token no longer
     * triggers a refresh.
     */
    private int retryCount;
    private static final String TAG = "CharityDetailsJob";

    public CharityDetailsJob(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        //skip if a newer request has been queued
        if (requestCounter.get() != 0 && requestId != requestCounter.get()) {
            return;
        }

        retryCount++;

        try {
            OkHttpClient httpClient = new OkHttpClient.Builder().

                    connectTimeout(60, TimeUnit.SECONDS).
                    readTimeout(60, TimeUnit.SECONDS).
                    writeTimeout(60, TimeUnit.SECONDS).build();
            final String BASE_URL = AppConstants.BASE_URL +
                    AppConstants.GET_CHARITY_DETAILS_FROM_UNIQUE_ID + uniqueId;

            SharedPreferences sp = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sp.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(BASE_URL)
                    .build();

            Response response = httpClient.newCall(httpRequest).execute();

            String bodyString = CryptoUtils.decrypt(response.body().string());

            // The check is a substring match over the whole decrypted text, so the marker
            // appearing anywhere in the body skips JSON parsing.
            if (!bodyString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject jsonObject = new JSONObject(bodyString);

                //check status
                if (jsonObject.has("status") &&
                        jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                    String statusCode = jsonObject.getString("status");

                    // A missing or non-object data field throws, and the catch below turns that
                    // into an ERROR event.
                    JSONObject object = jsonObject.getJSONObject("data");
                    EventBus.getDefault().post(new JsonEntryB(statusCode, object));

                    return;
                } else if (jsonObject.has("error") &&
                        jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                    if (retryCount < 2) {
                        // refreshAuthToken is called once; a null result counts as a failed refresh.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            onRun();
                        } else {
                            EventBus.getDefault().post(new JsonEntryB(AppConstants.INVALID_TOKEN, null));
                        }
                    } else {
                        EventBus.getDefault().post(new JsonEntryB(AppConstants.ERROR, null));
                    }
                    return;
                } else {
                    EventBus.getDefault().post(new JsonEntryB(AppConstants.ERROR, null));

                }
                return;

            }
            EventBus.getDefault().post(new JsonEntryB(AppConstants.TEMPORARILY_UNAVAILABLE, null));

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new JsonEntryB(AppConstants.ERROR, null));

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
