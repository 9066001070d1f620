/*
 * Rejects an EWA registration request: onRun sends the id and comment as a JSON object passed
 * through CryptoUtils.encrypt, by POST with the stored access token. It then decrypts the reply
 * and posts the result on the default EventBus as a KeyValuePair of status and detail. A
 * class-wide counter lets only the most recently built job proceed. On an INVALID_TOKEN reply it
 * calls refreshAuthToken and reruns onRun once if that succeeds; timeouts post their own status
 * string and other failures post ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.KeyValuePair;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

/**
 * RejectEwaRegistrationJob - Job to reject an EWA registration request
 * <p>
 * Sends rejection request with comment for EWA registration.
 */
public class RejectEwaRegistrationJob extends BaseJob {

    private static final String TAG = "RejectEwaRegistrationJob";
    /**
     * Holds the highest id handed out; it is at least 1 once any job is built, so the non-zero
     * test in onRun always passes and only the newest job runs.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final long id;
    private final String comment;
    private final int requestId;
    /**
     * Incremented on each entry to onRun, including the rerun after a token refresh, which limits
     * refreshes to one per job.
     */
    private int attemptCount;

    public RejectEwaRegistrationJob(long id, String comment) {
        this.requestId = requestCounter.incrementAndGet();
        this.id = id;
        this.comment = comment;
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

            // Build HTTP client with extended timeout
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            String endpoint = AppConstants.BASE_URL + AppConstants.POST_EWA_REJECT_REGISTRATION_REQUEST;

            // Build JSON body
            JSONObject body = new JSONObject();
            // id is written as a JSON number and comment as given; the whole object is then
            // encrypted and sent as text/plain.
            body.put("id", id);
            body.put("comment", comment);

            RequestBody payload = RequestBody.create(mediaType, CryptoUtils.encrypt(body.toString()));

            Log.d(TAG, "POST_EWA_REGISTRATION url: " + endpoint);
            Log.d(TAG, "POST_EWA_REGISTRATION body: " + body);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(payload)
                    .url(endpoint)
                    .build();

            // Blocking call; a timeout throws SocketTimeoutException into its own catch below.
            String encryptedResponse = httpClient.newCall(request).execute().body().string();
            String decryptedResponse = CryptoUtils.decrypt(encryptedResponse);

            Log.d(TAG, "POST_EWA_REGISTRATION encryptedResult: " + encryptedResponse);
            Log.d(TAG, "POST_EWA_REGISTRATION result: " + decryptedResponse);

            // An empty decrypted reply is treated the same as null, and the unavailable marker
            // also maps to ERROR, so listeners receive the same event for all three.
            if (decryptedResponse == null || decryptedResponse.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new KeyValuePair(AppConstants.ERROR, null));
            } else if (decryptedResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new KeyValuePair(AppConstants.ERROR, null));
            } else {
                // Parsing is not wrapped in its own try, so malformed JSON goes to the general
                // catch and posts ERROR.
                JSONObject responseJson = new JSONObject(decryptedResponse);

                if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    EventBus.getDefault().post(new KeyValuePair(AppConstants.SUCCESS, ""));
                } else if (responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // Trace: the first run has attemptCount 1, so a refresh is tried; the rerun
                    // raises it to 2, and a second INVALID_TOKEN posts ERROR.
                    if (attemptCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // The rerun posts its own event, and the return stops this call from
                            // posting another; if a newer job was built meanwhile, the rerun's
                            // staleness check returns without posting anything.
                            onRun();
                            return;
                        }
                        EventBus.getDefault().post(new KeyValuePair(AppConstants.INVALID_TOKEN, ""));
                    } else {
                        EventBus.getDefault().post(new KeyValuePair(AppConstants.ERROR, ""));
                    }
                } else if (responseJson.has("data") && !responseJson.isNull("data")) {
                    EventBus.getDefault().post(new KeyValuePair(AppConstants.FAILED, responseJson.getString("data")));
                } else {
                    // FAILED with null detail when the reply has no success status, no token error
                    // and no usable data.
                    EventBus.getDefault().post(new KeyValuePair(AppConstants.FAILED, null));
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new KeyValuePair("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new KeyValuePair(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception, so only Errors can reach this.
        return null;
    }
}
