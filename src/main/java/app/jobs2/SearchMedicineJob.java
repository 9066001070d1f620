/*
 * Background job that submits a medicine search by id with an authorized POST and posts the
 * outcome on the default EventBus as a StatusResult. The search id goes into the query string and
 * the body is an encrypted empty JSON object. The decrypted reply is checked for a null result,
 * the unavailable marker, a success status and an invalid-token error, in that order. Only the
 * most recently constructed instance acts. An invalid-token reply runs refreshAuthToken from
 * BaseJob and repeats the whole POST once on the same instance.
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;

import org.greenrobot.eventbus.EventBus;

import app.medicine.data.StatusResult;

/**
 * Posts a medicine search and reports the outcome as a StatusResult, with ERROR for every
 * failure path.
 */
public class SearchMedicineJob extends BaseJob {
    private static final String TAG = "SearchMedicineJob";
    private static final AtomicInteger sequenceCounter = new AtomicInteger(0);
    /**
     * Package-private and not final, unlike the other fields; it is inserted into the query string
     * as given.
     */
    String searchId;
    /**
     * Assigned from the static counter when the job is built, so later searches make this one
     * stale.
     */
    private final int sequenceNumber = sequenceCounter.incrementAndGet();
    /**
     * Counts onRun calls on this instance, which bounds the invalid-token retry to one.
     */
    private int retryCount;

    public SearchMedicineJob(String searchId) {
        this.searchId = searchId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does any work.
        if (sequenceCounter.get() != 0 && sequenceNumber != sequenceCounter.get()) {
            // An older search job returns without posting, so only the newest search reports a
            // result.
            return;
        }
        retryCount += 1;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS).build();
            // The search id travels in the query string along with a fixed user_response value; a
            // null id becomes the text null.
            String url = AppConstants.BASE_URL + AppConstants.GET_ALL_MED_SEARCH_SUBMIT_V2 + "?id=" + searchId + "&user_response=1";
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject jsonObject = new JSONObject();
            // The body is an empty JSON object, passed through CryptoUtils.encrypt and sent as
            // plain text.
            final RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), CryptoUtils.encrypt(jsonObject.toString()));
            // Unlike the GET jobs, this sends a POST, still authorized with the stored access
            // token or an empty value.
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url).build();
            Response response = httpClient.newCall(request).execute();
            // The reply body is decrypted the same way the request body was encrypted before any
            // check runs.
            String jsonResponse = CryptoUtils.decrypt(response.body().string());
            if (jsonResponse == null) {
                EventBus.getDefault().post(new StatusResult(AppConstants.ERROR, null));
                return;
            }
            // A reply containing the unavailable marker posts ERROR without being parsed.
            if (jsonResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new StatusResult(AppConstants.ERROR, null));
                return;
            }
            try {
                JSONObject responseJsonObject = new JSONObject(jsonResponse);
                if (responseJsonObject.has("status") && responseJsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    String status = responseJsonObject.getString("status");
                    // Success posts a new empty array, so subscribers get the status only and
                    // nothing from the reply's data.
                    JSONArray jsonArray = new JSONArray();
                    EventBus.getDefault().post(new StatusResult(status, jsonArray));
                } else if (responseJsonObject.has("error") && responseJsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // An expired token is refreshed and the request retried once.
                    if (retryCount < 2) {
                        // Runs only while retryCount is 1; the rerun raises it to 2 and stops
                        // further refreshes.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            onRun();
                            return;
                        }
                        // A null or failed refresh posts INVALID_TOKEN instead of ERROR.
                        EventBus.getDefault().post(new StatusResult(AppConstants.INVALID_TOKEN, null));
                        return;
                    }
                    // A token still rejected on the rerun posts ERROR.
                    EventBus.getDefault().post(new StatusResult(AppConstants.ERROR, null));
                } else {
                    EventBus.getDefault().post(new StatusResult(AppConstants.ERROR, null));
                }
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new StatusResult(AppConstants.ERROR, null));
            }

        } catch (Exception e) {
            // Encryption, network, missing-body or decryption exceptions post ERROR here.
            EventBus.getDefault().post(new StatusResult(AppConstants.ERROR, null));
        }
    }
}
