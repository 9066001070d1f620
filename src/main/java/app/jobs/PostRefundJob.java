/*
 * Posts a refund request for one refund id and publishes the outcome as a GroupedResult event on
 * the default EventBus. The request body is an encrypted empty JSON object, and the reply is
 * decrypted with CryptoUtils before it is read. A success reply's data object is parsed into a
 * single Beneficiary. Each event carries a true flag, an empty second list, a first list holding
 * that Beneficiary only on success, and a message taken from the reply or left empty. An
 * invalid-token reply leads to at most one token refresh and re-run, and only the newest instance
 * does any work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.GroupedResult;
import app.model.Beneficiary;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class PostRefundJob extends BaseJob {
    private static final String TAG = "PostRefundJob";
    /**
     * Counts onRun calls, including the re-entry after a refresh, so the token branch can allow
     * exactly one refresh.
     */
    private int retryCount;
    private final int refundId;
    private final int instanceId;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public PostRefundJob(int refundId) {
        this.instanceId = instanceCounter.incrementAndGet();
        this.refundId = refundId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (instanceCounter.get() != 0 && this.instanceId != instanceCounter.get()) return;
        retryCount++;

        try {
            // Timeouts are 120 seconds each, twice those of the fetch jobs; a timeout throws
            // SocketTimeoutException, which gets its own status in the final catches.
            okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder().connectTimeout(120L, TimeUnit.SECONDS).writeTimeout(120L, TimeUnit.SECONDS).readTimeout(120L, TimeUnit.SECONDS).build();
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String deviceId = sharedPref.getString(AppConstants.DEVICE_ID, "");

            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("text/plain; charset=utf-8");
            // The id is appended right after the path constant with nothing between, so
            // POST_FMT_REFUND must end where the id belongs; id 42 gives the constant followed by
            // 42.
            String url = AppConstants.BASE_URL + AppConstants.POST_FMT_REFUND+refundId;

            // The request body is an encrypted empty JSON object
            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, CryptoUtils.encrypt(new JSONObject().toString()));

            Log.d(TAG, "POST_FMT_REFUND url: " +url);

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body).url(url).build();

            // Blocking call; the encrypted reply is read whole before it is decrypted.
            String result = httpClient.newCall(request).execute().body().string();

            // Every check below reads the decrypted text; a null from decrypt is reported as
            // ERROR.
            result = CryptoUtils.decrypt(result);
            Log.d(TAG, "POST_FMT_REFUND result: " +result);

            if (result == null ) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR, new ArrayList<Beneficiary>(), new ArrayList<>(), true, ""));
            } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                // Here the unavailable marker posts ERROR, not a status of its own as the fetch
                // jobs do.
                org.greenrobot.eventbus.EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR, new ArrayList<Beneficiary>(), new ArrayList<>(), true, ""));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // A reply without message, such as the expired-token reply, keeps an empty
                    // message and goes on to the status and error checks below.
                    String message = jsonObject.optString("message");

                    if (jsonObject.has("message") && (!jsonObject.isNull("message"))) {
                        message = jsonObject.getString("message");
                    }

                    // Success needs a data object: getJSONObject throws if it is missing, and the
                    // inner catch posts ERROR.
                    if (jsonObject.has("status") && (jsonObject.getString("status")).equalsIgnoreCase(AppConstants.SUCCESS)) {
                        JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                        ArrayList<Beneficiary> beneficiaries = new ArrayList<>();
                        // Only one Beneficiary is built from data, so the list in a success event
                        // always has exactly one entry.
                        beneficiaries.add(new Beneficiary().parseJson(jsonObjectData));
                        org.greenrobot.eventbus.EventBus.getDefault().post(new GroupedResult(AppConstants.SUCCESS, beneficiaries, new ArrayList<>(), true, message));
                    } else if (jsonObject.has("data") && (!jsonObject.isNull("data"))) {
                        // A non-success reply with data passes the reply's own status through and
                        // uses the data text as the message; if status is missing, getString
                        // throws and the inner catch posts ERROR.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new GroupedResult(jsonObject.getString("status"), new ArrayList<Beneficiary>(), new ArrayList<>(), true, jsonObject.getString("data")));

                    } else if (jsonObject.has("message") && jsonObject.getString("message")!=null && !jsonObject.optString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // Reached only when error is not INVALID_TOKEN; an invalid-token reply
                        // that also carries a message skips this branch and reaches the refresh
                        // branch below.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR, new ArrayList<Beneficiary>(), new ArrayList<>(), true, message));

                    } else if (jsonObject.has("error") && (jsonObject.getString("error")).equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // First run has retryCount 1 and may refresh; the re-entered run has 2, so
                        // a second invalid-token reply posts ERROR with the reply's message.
                        if (retryCount < 2) {
                            // A successful refresh re-enters onRun, whose own events are published
                            // in addition to none from this call.
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                this.onRun();
                            } else
                                org.greenrobot.eventbus.EventBus.getDefault().post(new GroupedResult(AppConstants.INVALID_TOKEN, new ArrayList<Beneficiary>(), new ArrayList<>(), true, message));
                        } else
                            org.greenrobot.eventbus.EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR, new ArrayList<Beneficiary>(), new ArrayList<>(), true, message));
                    } else {
                        // A reply with no success status, no data, no message and no token error
                        // posts FAILED.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new GroupedResult(AppConstants.FAILED, new ArrayList<Beneficiary>(), new ArrayList<>(), true, message));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR, new ArrayList<Beneficiary>(), new ArrayList<>(), true, ""));
                }
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A request timeout gets a distinct status text so a listener can tell it from other
            // errors; this catch must come before the Exception catch, which would otherwise cover
            // it.
            org.greenrobot.eventbus.EventBus.getDefault().post(new GroupedResult("mcash_account_validation_timeout", new ArrayList<Beneficiary>(), new ArrayList<>(), true, ""));
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure, such as encryption, the request or a null body, posts ERROR with
            // an empty message.
            org.greenrobot.eventbus.EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR, new ArrayList<Beneficiary>(), new ArrayList<>(), true, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
