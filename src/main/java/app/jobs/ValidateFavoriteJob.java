/*
 * Checks an account number against the send-money favorites validation endpoint. The JSON body
 * holding the account number passes through CryptoUtils.encrypt and goes by POST with the stored
 * access token, and the reply passes through CryptoUtils.decrypt. The result is posted on the
 * default EventBus as a NameCarrier holding a single status string. A class-wide counter lets only
 * the most recently built job run, and an INVALID_TOKEN reply triggers one token refresh through
 * refreshAuthToken and a rerun of onRun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NameCarrier;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

/**
 * ValidateFavoriteJob - Job to validate a favorite account number
 * <p>
 * Validates an account number against the favorites list.
 */
public class ValidateFavoriteJob extends BaseJob {

    private static final String TAG = "ValidateFavoriteJob";
    /**
     * Each constructor call takes the next id, so building a new job makes any earlier one that
     * has not yet run return early.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final String accountNumber;
    private final int requestId;
    /**
     * Counts entries into onRun; the rerun after a refresh makes it 2, which blocks a second
     * refresh.
     */
    private int attemptCount;

    public ValidateFavoriteJob(String accountNumber) {
        this.requestId = requestCounter.incrementAndGet();
        this.accountNumber = accountNumber;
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
            if (requestCounter.get() != 0 && requestId != requestCounter.get()) {
                return;
            }

            attemptCount++;

            // Build HTTP client
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String result;
            String endpoint = AppConstants.BASE_URL + AppConstants.POST_SEND_MONEY_FAVORITES_VALIDATE;
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Build JSON body
            JSONObject body = new JSONObject();
            body.put("accountNumber", accountNumber);
            // transferType is always sent as 0 by this job.
            body.put("transferType", 0);

            RequestBody payload = RequestBody.create(
                    MediaType.parse("text/plain; charset=utf-8"),
                    CryptoUtils.encrypt(body.toString())
            );

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(payload)
                    .url(endpoint)
                    .build();

            // Blocking call with 60-second timeouts; failures throw into the catch at the end,
            // which posts ERROR.
            String encryptedResponse = httpClient.newCall(request).execute().body().string();
            String response = CryptoUtils.decrypt(encryptedResponse);

            // If decrypt returns null, this contains call throws and the catch posts ERROR; a
            // reply containing the marker maps to a TEMPORARILY_UNAVAILABLE status instead.
            if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject responseJson = new JSONObject(response);

                if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // The posted value is the server's own status text, which matched SUCCESS
                    // ignoring case and so may differ from it in letter case.
                    result = responseJson.getString("status");
                    EventBus.getDefault().post(new NameCarrier(result));
                } else if (responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // Trace: attemptCount is 1 on the first run, allowing a refresh; after the
                    // rerun it is 2, so a repeated INVALID_TOKEN posts ERROR.
                    if (attemptCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // The rerun posts its own event, and the return keeps this call from
                            // posting another; a newer job built meanwhile makes the rerun return
                            // silently.
                            onRun();
                            return;
                        }
                        EventBus.getDefault().post(new NameCarrier(AppConstants.INVALID_TOKEN));
                    } else {
                        EventBus.getDefault().post(new NameCarrier(AppConstants.ERROR));
                    }
                } else {
                    // Any other reply, including a non-success status, is reported as ERROR.
                    EventBus.getDefault().post(new NameCarrier(AppConstants.ERROR));
                }
            } else {
                EventBus.getDefault().post(new NameCarrier(AppConstants.TEMPORARILY_UNAVAILABLE));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new NameCarrier(AppConstants.ERROR));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception, so only Errors arrive here.
        return null;
    }
}
