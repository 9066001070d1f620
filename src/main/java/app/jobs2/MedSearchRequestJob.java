/*
 * Fetches one page of medicine search requests with a blocking OkHttp GET, decrypts the body with
 * CryptoUtils and posts an ArrayResult on the EventBus. A success status posts the data array. An
 * invalid-token error calls refreshAuthToken from BaseJob and, if that succeeds, runs onRun again
 * on the same job. retryCount limits this to one refresh: the first run sets it to 1, so the
 * refresh happens. The rerun sets it to 2, so a second invalid-token reply posts an error instead.
 * Every other outcome posts an error result.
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

import app.medicine.data.ArrayResult;

import org.greenrobot.eventbus.EventBus;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Job that loads one page of medicine search requests for a given search id and posts them as a
 * ArrayResult.
 */
public class MedSearchRequestJob extends BaseJob {

    private static final String TAG = "MedSearchRequestJob";
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    private final int sequence = jobCounter.incrementAndGet();

    /**
     * Appended to the query string as is, without URL encoding.
     */
    String searchId;
    private final int pageNo;
    private int retryCount;

    public MedSearchRequestJob(String searchId, int pageNo) {
        this.searchId = searchId;
        this.pageNo = pageNo;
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
            // Returns without posting an ArrayResult once a newer job of this type exists.
            return;
        }
        retryCount++;

        try {
            // A new client is built for each run with 60-second connect, write and read timeouts.
            // execute below blocks the job's thread until a reply arrives or a timeout expires.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            // For searchId abc and pageNo 2, this gives BASE_URL, then the path, then
            // ?id=abc&pageNo=2.
            String url = AppConstants.BASE_URL + AppConstants.GET_ALL_MED_SEARCH_REQUEST_V2 + "?id=" + searchId + "&pageNo=" + pageNo;

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // The stored token is sent as the Authorization value, or an empty string when none is
            // saved. It is reread on each run, so a rerun after a refresh sends whatever token is
            // stored at that moment.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();

            // The body is decrypted before any status check, so non-2xx replies are decrypted too.
            // A null result posts an error below.
            String outgoing = CryptoUtils.decrypt(response.body().string());

            if (outgoing != null) {
                // This marker anywhere in the decrypted text gives an error result without any
                // JSON parsing.
                if (outgoing.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new ArrayResult(AppConstants.ERROR, null));
                } else {
                    try {
                        JSONObject responseObj = new JSONObject(outgoing);

                        if (responseObj.has("status") && responseObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = responseObj.getString("status");
                            JSONArray data = responseObj.getJSONArray("data");

                            ArrayResult event = new ArrayResult(status, data);
                            EventBus.getDefault().post(event);
                        } else if (responseObj.has("error") && responseObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            if (retryCount < 2) {
                                // A successful refresh reruns onRun on this same job. The return
                                // keeps this run from posting a second result.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    onRun();
                                    return;
                                } else {
                                    // A failed refresh is reported with the INVALID_TOKEN status
                                    // rather than the generic error.
                                    EventBus.getDefault().post(new ArrayResult(AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new ArrayResult(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new ArrayResult(AppConstants.ERROR, null));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EventBus.getDefault().post(new ArrayResult(AppConstants.ERROR, null));
                    }

                }
            } else {
                EventBus.getDefault().post(new ArrayResult(AppConstants.ERROR, null));
            }

        } catch (Exception e) {
            // Network errors from execute and exceptions from reading or decrypting the body end
            // here as an error result.
            EventBus.getDefault().post(new ArrayResult(AppConstants.ERROR, null));
        }


    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
