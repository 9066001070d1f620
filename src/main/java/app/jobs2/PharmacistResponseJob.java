/*
 * Fetches the responses for one pharmacist id with a blocking OkHttp GET and decrypts the body
 * with CryptoUtils. It then posts a PharmacistResponseEvent on the EventBus. A success status
 * carries the data array. An invalid-token error triggers refreshAuthToken from BaseJob and, if
 * that succeeds, a rerun of onRun on this job. Because retryCount reaches 2 on the rerun, a second
 * invalid-token reply posts an error instead of refreshing again. Any other reply, and any
 * exception, posts the error status with null data.
 */
package app.jobs2;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.jobs.BaseJob;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;

import app.medicine.data.PharmacistResponseEvent;

import org.greenrobot.eventbus.EventBus;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PharmacistResponseJob extends BaseJob {

    private static final String TAG = "PharmacistResponseJob";
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    private final int sequence = jobCounter.incrementAndGet();

    private final int pharmacistId;
    private int retryCount;

    public PharmacistResponseJob(int pharmacistId) {
        this.pharmacistId = pharmacistId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work.
        if (jobCounter.get() != 0 && sequence != jobCounter.get()) {
            // A superseded job ends here without posting a PharmacistResponseEvent.
            return;
        }
        retryCount++;

        try {
            // A new client is built on every run with 60-second connect, write and read timeouts.
            // The call below blocks until a reply arrives or a timeout expires.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            // The id goes straight after the path constant with no separator added, so id 42 gives
            // BASE_URL, then the path, then 42.
            String url = AppConstants.BASE_URL + AppConstants.GET_PHARMACIST_RESPONSE_V2 + pharmacistId;

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // The token is taken from shared preferences on each run, or an empty string if it is
            // absent, so a rerun after a refresh reads the value stored at that moment.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();

            // Decryption happens before any HTTP status check. A null result skips to the error
            // event at the end.
            String outgoing = CryptoUtils.decrypt(response.body().string());

            if (outgoing != null) {
                // If this marker appears anywhere in the decrypted text, an error is posted
                // without parsing.
                if (outgoing.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new PharmacistResponseEvent(AppConstants.ERROR, null));
                } else {
                    try {
                        JSONObject responseObj = new JSONObject(outgoing);

                        if (responseObj.has("status") && responseObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = responseObj.getString("status");
                            // data must be a JSON array, or a JSONException sends the error event
                            // instead. The status is passed on exactly as the server sent it.
                            JSONArray data = responseObj.getJSONArray("data");
                            PharmacistResponseEvent event = new PharmacistResponseEvent(status, data);
                            EventBus.getDefault().post(event);
                        } else if (responseObj.has("error") && responseObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            if (retryCount < 2) {
                                // refreshAuthToken is only tried while retryCount is below 2. On
                                // success onRun repeats the whole request, and return stops this
                                // run from posting anything more.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    onRun();
                                    return;
                                } else {
                                    // A failed refresh is passed on as INVALID_TOKEN rather than
                                    // as a generic error.
                                    EventBus.getDefault().post(new PharmacistResponseEvent(AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new PharmacistResponseEvent(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new PharmacistResponseEvent(AppConstants.ERROR, null));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EventBus.getDefault().post(new PharmacistResponseEvent(AppConstants.ERROR, null));
                    }

                }
            } else {
                EventBus.getDefault().post(new PharmacistResponseEvent(AppConstants.ERROR, null));
            }

        } catch (Exception e) {
            // Catches failures from execute, from reading the body and from CryptoUtils.decrypt,
            // and turns them into an error event.
            EventBus.getDefault().post(new PharmacistResponseEvent(AppConstants.ERROR, null));
        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
