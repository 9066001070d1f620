/*
 * Sends an extend request for one classified, including its payment details, as a queued
 * background job and publishes the outcome as a PostClassifiedExtendEvent on the default EventBus.
 * onRun returns without doing anything if a newer ClassifiedExtendJob was constructed after this
 * one. Otherwise it encrypts the JSON payload, POSTs it with the stored access token, decrypts the
 * reply and chooses a status. An invalid-token reply triggers BaseJob's refreshAuthToken and,
 * after a successful refresh, a single nested onRun on the same instance, bounded by the attempts
 * field.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.PostClassifiedExtendEvent;
import com.birbit.android.jobqueue.RetryConstraint;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Background job that posts an encrypted extend request for one classified and reports the outcome
 * as a PostClassifiedExtendEvent event.
 */
public class ClassifiedExtendJob extends BaseJob {

    private static final String TAG = "ClassifiedExtendJob";

    /**
     * Creation-order number compared against the class-wide counter in onRun; only the instance
     * holding the highest number does any work.
     */
    private final int instanceId;
    /**
     * Shared by all instances of this class and never decremented, so each constructor call makes
     * every earlier, not yet run instance skip its work.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * The identifying and payment strings are final and are copied into the payload on each run.
     * Passing null for one of them leaves that key out of the JSON, since org.json removes a key
     * whose value is put as null.
     */
    private final String classifiedId;
    private final String paymentSource;
    private final String paymentSourceId;
    private final String orderId;
    private final String transactionId;
    /**
     * Number of onRun entries on this instance; a value of 2 means the refresh retry has already
     * been used.
     */
    private int attempts;


    /**
     * Taking the id here means ordering follows construction, not enqueue or run order: of two
     * jobs built back to back, only the second contacts the server.
     */
    public ClassifiedExtendJob(String classifiedId, String paymentSource, String paymentSourceId, String orderId, String transactionId) {
        instanceId = instanceCounter.incrementAndGet();
        this.classifiedId = classifiedId;
        this.paymentSource = paymentSource;
        this.paymentSourceId = paymentSourceId;
        this.orderId = orderId;
        this.transactionId = transactionId;
    }

    @Override
    public void onAdded() {
        // Job has been added to your queue
    }

    @Override
    public void onRun() throws Throwable {
        // your background work happens here
        // don't worry about creating a new thread for running your job
        // job manager already handles background threads

        // Only the most recently created job of this kind does the work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;

        // Incremented before any network work, so that the recursive call after a refresh is
        // counted even if it then fails.
        attempts++;

        try {
            // Built per run with 120-second timeouts on connect, write and read. A timeout is
            // caught separately below and given its own status.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS).build();

            // The source of the Authorization token. A nested run after a refresh reads it anew
            // from this preference file.
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String deviceId = sharedPrefs.getString(AppConstants.DEVICE_ID, "");

            MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

            // The endpoint path is appended to the shared base URL constant.
            String url = AppConstants.BASE_URL + AppConstants.POST_CLASSIFIED_EXTEND;

            JSONObject jsonData = new JSONObject();

            // The classified is identified by the key "id" in the payload.
            jsonData.put("id", classifiedId);
            jsonData.put("paymentSource", paymentSource);
            jsonData.put("paymentSourceId", paymentSourceId);
            jsonData.put("orderId", orderId);
            jsonData.put("transactionId", transactionId);

            // The JSON text is encrypted as a whole and sent as a plain-text body.
            RequestBody body = RequestBody.create(TEXT, CryptoUtils.encrypt(jsonData.toString()));


            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // Synchronous call on the job's worker thread. The reply body is read without checking
            // the HTTP status and is then decrypted.
            String responseString = client.newCall(request).execute().body().string();
            responseString = CryptoUtils.decrypt(responseString);

            // A null or empty decrypted reply is reported as ERROR and returns before JSON
            // parsing, which would otherwise throw.
            if (responseString == null || responseString.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new PostClassifiedExtendEvent(AppConstants.ERROR, null, 0, ""));
                return;
            }

            // If the reply mentions the temporarily-unavailable marker anywhere, it is reported as
            // ERROR without being parsed.
            if (responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new PostClassifiedExtendEvent(AppConstants.ERROR, null, 0, ""));
                return;
            }

            // Non-JSON text throws here and ends up in the generic ERROR catch.
            JSONObject mainObj = new JSONObject(responseString);

            String status;
            // First match wins: a success status, then any message (reported as ERROR), then an
            // invalid-token error, then non-null data. For example, {"error":"other","data":"d"}
            // skips the first three branches and posts FAILED with "d".
            if (mainObj.has("status") && mainObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                // Defaults used when the success reply omits responseBody or responseCode: an
                // empty value and code 0.
                String value = "";
                int responseCode = 0;
                if (mainObj.has("responseBody"))
                    value = mainObj.getString("responseBody");
                if (mainObj.has("responseCode"))
                    responseCode = mainObj.getInt("responseCode");
                status = AppConstants.SUCCESS;

                EventBus.getDefault().post(new PostClassifiedExtendEvent(status, value, responseCode, ""));

            } else if (mainObj.has("message") && mainObj.getString("message") != null) {

                // The server's message becomes the event value, with ERROR as the status and the
                // responseCode if present.
                String value = mainObj.getString("message");
                int responseCode = 0;
                if (mainObj.has("responseCode"))
                    responseCode = mainObj.getInt("responseCode");
                status = AppConstants.ERROR;

                EventBus.getDefault().post(new PostClassifiedExtendEvent(status, value, responseCode, ""));

            } else if (mainObj.has("error") && mainObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                // Retry once after a successful token refresh
                if (attempts < 2) {
                    // Blocking refresh via BaseJob. On success, the nested onRun posts the final
                    // event; on null or a non-success result, INVALID_TOKEN is posted instead.
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                        onRun();
                    else {
                        status = AppConstants.INVALID_TOKEN;
                        EventBus.getDefault().post(new PostClassifiedExtendEvent(status, null, 0, ""));
                    }
                } else {
                    // A second invalid-token reply, seen with attempts == 2, ends the job with
                    // ERROR.
                    status = AppConstants.ERROR;
                    EventBus.getDefault().post(new PostClassifiedExtendEvent(status, null, 0, ""));
                }

            } else if (mainObj.has("data") && !mainObj.isNull("data")) {

                // A non-null data field without any other recognised key is reported as FAILED,
                // with data's string form as the value.
                EventBus.getDefault().post(new PostClassifiedExtendEvent(AppConstants.FAILED, mainObj.getString("data"), 0, ""));


            } else {

                // No recognised key at all, for example an empty object, gives FAILED with a null
                // value.
                EventBus.getDefault().post(new PostClassifiedExtendEvent(AppConstants.FAILED, null, 0, ""));
            }

        } catch (SocketTimeoutException e) {
            // Must come before the generic catch, because SocketTimeoutException is itself an
            // Exception and would otherwise be unreachable.
            e.printStackTrace();
            EventBus.getDefault().post(new PostClassifiedExtendEvent("mcash_account_validation_timeout", null, 0, ""));
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure is swallowed after posting ERROR, so nothing propagates to
            // shouldReRunOnThrowable.
            EventBus.getDefault().post(new PostClassifiedExtendEvent(AppConstants.ERROR, null, 0, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Job has exceeded retry attempts or shouldReRunOnThrowable() has decided
        // to cancel this job.
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // An error occurred in onRun()
        // Return value determines whether this job should retry or cancel. You can further
        // specify a backoff strategy or change the job's priority. You can also apply the
        // delay to the whole group to preserve jobs' running order.
        return null;
    }
}
