/*
 * Background job that fetches one medicine response by id with an authorized GET and posts the
 * outcome on the default EventBus as an ObjectResult carrying the data object. onRun reads the
 * access token from the app's private shared preferences and decrypts the reply with CryptoUtils.
 * It then checks the status field and, failing that, the error field. Instances share a static
 * counter, so only the most recently constructed one acts. An invalid-token reply calls
 * refreshAuthToken from BaseJob and reruns onRun on the same instance.
 */
package app.jobs2;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.jobs.BaseJob;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;

import org.greenrobot.eventbus.EventBus;

import app.medicine.data.ObjectResult;

/**
 * Fetches one medicine response by id and reports the outcome as a ObjectResult, with
 * ERROR for every failure path.
 */
public class FetchMedicineResponseJob extends BaseJob {
    private static final String TAG = "FetchMedicineResponseJob";
    /**
     * One counter per job class, separate from the other jobs' counters, so creating a request job
     * does not silence a response job.
     */
    private static final AtomicInteger sequenceCounter = new AtomicInteger(0);
    private final int responseId;
    /**
     * Fixed at construction; compared with the counter at run time to tell whether a newer job of
     * this class exists.
     */
    private final int sequenceNumber = sequenceCounter.incrementAndGet();
    /**
     * Incremented at the start of each onRun on this instance, so the recursive rerun sees 2.
     */
    private int retryCount;

    public FetchMedicineResponseJob(int responseId) {

        this.responseId = responseId;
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
            // An older instance returns here without posting, e.g. job 1 once job 2 has been
            // created.
            return;
        }
        retryCount += 1;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS).build();
            String url = AppConstants.BASE_URL + AppConstants.GET_MEDICINE_RESPONSE_FOR_ID_V2 + responseId;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // The authorization header carries the stored token, or an empty value when none is
            // stored.
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url).build();
            Response response = httpClient.newCall(request).execute();
            // Everything below works on the decrypted text, not the raw body.
            String jsonResponse = CryptoUtils.decrypt(response.body().string());

            if (jsonResponse == null) {
                EventBus.getDefault().post(new ObjectResult(AppConstants.ERROR, null));
                return;
            }
            // A reply containing the unavailable marker posts ERROR without being parsed.
            if (jsonResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ObjectResult(AppConstants.ERROR, null));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    String status = jsonObject.getString("status");
                    // On success data must be a JSON object; an array or a missing field throws
                    // and the catch below posts ERROR.
                    JSONObject resultObj = jsonObject.getJSONObject("data");
                    EventBus.getDefault().post(new ObjectResult(status, resultObj));
                } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // An expired token is refreshed and the request retried once.
                    if (retryCount < 2) {
                        // Only the first attempt refreshes, because retryCount is 1 here and 2
                        // inside the rerun.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            onRun();
                            return;
                        }
                        // A null or unsuccessful refresh posts INVALID_TOKEN instead of ERROR.
                        EventBus.getDefault().post(new ObjectResult(AppConstants.INVALID_TOKEN, null));
                        return;
                    }
                    // Reached on the rerun, when retryCount is already 2 and the token is still
                    // rejected.
                    EventBus.getDefault().post(new ObjectResult(AppConstants.ERROR, null));
                } else {
                    // A reply with neither a success status nor the invalid-token error, such as
                    // an error of another kind, posts ERROR.
                    EventBus.getDefault().post(new ObjectResult(AppConstants.ERROR, null));
                }
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new ObjectResult(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Failures of the call itself, a missing body or decryption post ERROR here.
            EventBus.getDefault().post(new ObjectResult(AppConstants.ERROR, null));
        }
    }
}
