/*
 * Searches pharmacy requests by text, one page at a time. It sends a blocking OkHttp GET and
 * decrypts the reply with CryptoUtils. The decrypted JSON is parsed twice: Gson builds the
 * MedSearch model that success events carry, and org.json reads status, error and data to choose
 * the outcome. An invalid-token error calls refreshAuthToken from BaseJob and, on success, reruns
 * onRun on this job. retryCount becomes 2 on that rerun, so only one refresh is tried. Other
 * outcomes post a PharmacyRequestsEvent with the error status and null data.
 */
package app.jobs2;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.jobs.BaseJob;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;

import app.medicine.data.PharmacyRequestsEvent;

import org.greenrobot.eventbus.EventBus;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import models.MedSearch;

public class PharmacyRequestSearchJob extends BaseJob {

    private static final String TAG = "PharmacyRequestSearchJob";
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    private final int sequence = jobCounter.incrementAndGet();

    private final String search;
    private final int pageNo;
    private int retryCount;

    public PharmacyRequestSearchJob(String search, int pageNo) {
        this.search = search;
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
        if (sequence != jobCounter.get()) {
            // Returns without posting a PharmacyRequestsEvent when a newer search job has been
            // created.
            return;
        }
        retryCount++;

        try {
            // A new client is built per run with 60-second connect, write and read timeouts.
            // execute below blocks the job's thread.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            // The search text is URL encoded so spaces or '&' in it stay part of the search value.
            String url = AppConstants.BASE_URL + AppConstants.GET_ALL_PHARMACY_REQUEST_V2+"?search="+URLEncoder.encode(search, "UTF-8")+"&pageNo="+pageNo;

            // The token is read from preferences on every run, with an empty string as the
            // default, so a rerun after a refresh picks up the stored value.
            SharedPreferences preferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();

            // The body is decrypted before any HTTP status check, so error replies are decrypted
            // as well.
            String outgoing = CryptoUtils.decrypt(response.body().string());
            Gson gson = new Gson();
            // Runs before the null check. Gson returns null for null input, while malformed JSON
            // throws and reaches the outer catch as an error event.
            MedSearch medSearch = gson.fromJson(outgoing, MedSearch.class);

            if (outgoing != null) {
                // This marker anywhere in the decrypted text produces an error event without
                // further parsing.
                if (outgoing.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new PharmacyRequestsEvent(AppConstants.ERROR, null));
                } else {
                    try {
                        JSONObject responseObj = new JSONObject(outgoing);

                        if (responseObj.has("status") && responseObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = responseObj.getString("status");
                            // The value is not kept. The call only makes a missing or non-array
                            // data field throw, so an error event is posted instead of a success.
                            responseObj.getJSONArray("data");

                            // The event carries the MedSearch built by Gson, not the org.json
                            // array, and the status is passed on as the server sent it.
                            PharmacyRequestsEvent event = new PharmacyRequestsEvent(status, medSearch);
                            EventBus.getDefault().post(event);
                        } else if (responseObj.has("error") && responseObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            if (retryCount < 2) {
                                // A successful refresh reruns onRun, which sends the request again
                                // with the stored token. return then keeps this run from posting a
                                // second event.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    onRun();
                                    return;
                                } else {
                                    // A failed refresh is reported with the INVALID_TOKEN status
                                    // instead of the generic error.
                                    EventBus.getDefault().post(new PharmacyRequestsEvent(AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new PharmacyRequestsEvent(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new PharmacyRequestsEvent(AppConstants.ERROR, null));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EventBus.getDefault().post(new PharmacyRequestsEvent(AppConstants.ERROR, null));
                    }

                }
            } else {
                EventBus.getDefault().post(new PharmacyRequestsEvent(AppConstants.ERROR, null));
            }

        } catch (Exception e) {
            // Network errors, decryption failures and Gson parse errors all end here as an error
            // event.
            EventBus.getDefault().post(new PharmacyRequestsEvent(AppConstants.ERROR, null));
        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
