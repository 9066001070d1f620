/*
 * Cancels one recurring donation by posting to an endpoint whose {id} placeholder is filled with
 * the donation id, then reports the outcome as a LabelledPair event. The request has no fields of
 * its own: an empty JSON object is encrypted and sent as the body, with the stored access token as
 * the authorization header. The reply is decrypted and parsed. SUCCESS is posted, or ERROR with
 * the server's message when one is given, and other failures post ERROR with null.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.LabelledPair;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class UnsubscribeRecurringDonationJob extends BaseJob {
    private static final String TAG = "UnsubscribeRecurringDonationJob";

    private final int instanceId;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private int retryCount;

    /**
     * Substituted for each "{id}" in the endpoint path; it is not part of the body.
     */
    private final String donationId;

    public UnsubscribeRecurringDonationJob(String donationId) {
        super();

        // Only the newest instance of this job sends a request; earlier ones return in onRun() without
        // an event.
        instanceId = instanceCounter.incrementAndGet();

        this.donationId = donationId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // For example, if two unsubscribe jobs are built with ids 1 and 2, job 1 returns here when
        // run and only job 2 sends its request.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {// cancel old instances
            return;
        }

        retryCount++;

        try {
            OkHttpClient httpClient;
            // 120-second connect, write and read limits on a client built fresh for each run.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences paymasterSharedPref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = paymasterSharedPref.getString(AppConstants.DEVICE_ID, "");

            MediaType contentType = MediaType.parse("text/plain; charset=utf-8");
            String requestUrl = AppConstants.BASE_URL + AppConstants.POST_UNSUBSCRIBE_RECURRING_DONATION;
            // The id is inserted as is, with no URL encoding, so it must already be valid inside a
            // path.
            requestUrl = requestUrl.replace("{id}", donationId);

            JSONObject inJsonObj = new JSONObject();

            // The body content is always the encryption of "{}"; the donation is identified by the
            // URL alone.
            String encryptedContent = CryptoUtils.encrypt(inJsonObj.toString());
            RequestBody requestBody = RequestBody.create(contentType, encryptedContent);

            Request authRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, paymasterSharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(requestUrl)
                    .build();

            // Read in full regardless of HTTP status; only the decrypted text decides the outcome.
            String encryptedResponse = httpClient.newCall(authRequest).execute().body().string();
            String response = CryptoUtils.decrypt(encryptedResponse);

            if (response != null) {
                // A reply containing the TEMPORARILY_UNAVAILABLE marker is reported as a plain
                // ERROR with no message, not under its own status.
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            EventBus.getDefault().post(new LabelledPair(AppConstants.SUCCESS, null));

                        } else {
                            // A message key holding JSON null is skipped, so the event carries
                            // null rather than the text "null".
                            if (jsonObject.has("message") && !jsonObject.isNull("message")) {
                                String message = jsonObject.getString("message");
                                EventBus.getDefault().post(new LabelledPair(AppConstants.ERROR, message));
                            } else {
                                EventBus.getDefault().post(new LabelledPair(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new LabelledPair(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new LabelledPair(AppConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new LabelledPair(AppConstants.ERROR, null));
            }
        } catch (SocketTimeoutException e) {
            // Timeouts have their own handler but post the same ERROR event as any other exception
            // in the request path.
            e.printStackTrace();
            EventBus.getDefault().post(new LabelledPair(AppConstants.ERROR, null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new LabelledPair(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun turns the exceptions from its try block into events rather than throwing them, so
        // this hook does not decide the outcome of those failures.
        return null;
    }
}
