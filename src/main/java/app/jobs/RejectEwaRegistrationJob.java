package app.jobs;

import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.KeyValuePair;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * RejectEwaRegistrationJob - Job to reject an EWA registration request
 * <p>
 * Sends rejection request with comment for EWA registration.
 */
public class RejectEwaRegistrationJob extends BaseJob {

    private static final String TAG = "z6";
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final long id;
    private final String comment;
    private final int requestId;
    /**
     * Incremented per pass through onRun; used to allow exactly one token-refresh re-run.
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
            if (requestId != requestCounter.get()) {
                return;
            }

            attemptCount++;

            // Build HTTP client with extended timeout
            a0_2 httpClient = new a0_2.a_2()
                    .d(120, TimeUnit.SECONDS)
                    .O(120, TimeUnit.SECONDS)
                    .I(120, TimeUnit.SECONDS)
                    .c();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, 0);
            y_2 mediaType = y_2.g("text/plain; charset=utf-8");

            String endpoint = AppConstants.BASE_URL + AppConstants.POST_EWA_REJECT_REGISTRATION_REQUEST;

            // Build JSON body
            JSONObject body = new JSONObject();
            body.put("id", id);
            body.put("comment", comment);

            d0_2 payload = d0_2.d(mediaType, CryptoUtils.encrypt(body.toString()));

            Log.d(TAG, "POST_EWA_REGISTRATION url: " + endpoint);
            // Writes the unencrypted body, including the comment, to the debug log.
            Log.d(TAG, "POST_EWA_REGISTRATION body: " + body);

            c0_2 request = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(payload)
                    .s(endpoint)
                    .b();

            String encryptedResponse = httpClient.b(request).i().a().E();
            String decryptedResponse = CryptoUtils.decrypt(encryptedResponse);

            Log.d(TAG, "POST_EWA_REGISTRATION encryptedResult: " + encryptedResponse);
            Log.d(TAG, "POST_EWA_REGISTRATION result: " + decryptedResponse);

            // Both null and empty decrypted text count as a failed call.
            if (decryptedResponse == null || decryptedResponse.equalsIgnoreCase("")) {
                c_2.c().l(new KeyValuePair(AppConstants.ERROR, null));
            } else if (decryptedResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                c_2.c().l(new KeyValuePair(AppConstants.ERROR, null));
            } else {
                JSONObject responseJson = new JSONObject(decryptedResponse);

                if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    c_2.c().l(new KeyValuePair(AppConstants.SUCCESS, ""));
                } else if (responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // The re-entrant onRun after a refresh still passes the stale check, because
                    // no new job of this class was created meanwhile.
                    if (attemptCount < 2) {
                        if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            onRun();
                            return;
                        }
                        c_2.c().l(new KeyValuePair(AppConstants.INVALID_TOKEN, ""));
                    } else {
                        c_2.c().l(new KeyValuePair(AppConstants.ERROR, ""));
                    }
                } else if (responseJson.has("data") && !responseJson.isNull("data")) {
                    c_2.c().l(new KeyValuePair(AppConstants.FAILED, responseJson.getString("data")));
                } else {
                    c_2.c().l(new KeyValuePair(AppConstants.FAILED, null));
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Reuses the same timeout key as the other jobs, so listeners cannot tell from the key
            // which request timed out.
            c_2.c().l(new KeyValuePair("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            c_2.c().l(new KeyValuePair(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
