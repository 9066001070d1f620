/*
 * Sends a POST to the accept-loan-offer endpoint with a loan id, authorized by the access token
 * stored in shared preferences. It reports the outcome only through TextPairH events on the
 * default EventBus, never by return value or rethrown exception. The static counter and
 * per-instance id let only the newest constructed instance make the request. The reply is checked
 * for an unavailable marker, then parsed as JSON, and its status is mapped to SUCCESS, to ERROR
 * with a server message, or to FAILURE, INSUFFICIENT_FUNDS or ERROR. Timeouts post a separate
 * timeout key and other exceptions post ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.events.TextPairH;
import org.greenrobot.eventbus.EventBus;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class AcceptLoanOfferJob extends BaseJob {

    private final int jobId;
    /**
     * Shared by all instances of this class; each constructor call bumps it, so its current value
     * is the id of the newest instance.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    
    private static final String TAG = AcceptLoanOfferJob.class.getSimpleName();

    private int retryCount;

    private final int loanId;

    public AcceptLoanOfferJob(int loanId) {
        // Ids start at 1 because incrementAndGet returns the value after adding.
        jobId = instanceCounter.incrementAndGet();

        this.loanId = loanId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does the work
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            // Reached by an older instance: with jobs created as ids 1 and 2, job 1 reads a
            // counter of 2 here and returns without posting any event.
            return;
        }

        retryCount++;

        try {
            String transactionId = UUID.randomUUID().toString();
            transactionId = transactionId.substring(0, transactionId.indexOf('-'));

            String transactionId1 = UUID.randomUUID().toString();
            transactionId1 = transactionId1.substring(0, transactionId1.indexOf('-'));

            // A new client with 60-second connect, read and write timeouts is built on every run;
            // a timeout surfaces as the SocketTimeoutException handled at the end.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            final String url = AppConstants.BASE_URL + AppConstants.POST_ACCEPT_LOAN_OFFER;
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject jsonObject = new JSONObject();
            // The id is sent as a JSON string, not a number: loanId 42 becomes "42".
            jsonObject.put("loanId", loanId + "");

            RequestBody body = RequestBody.create(JSON, jsonObject.toString());

            // The header value is the stored access token, or an empty string if none has been
            // saved.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // execute blocks the job thread until the reply arrives or a timeout fires; network
            // failures throw and fall to the outer catches.
            String responceString = client.newCall(request).execute().body().string();

            if (responceString == null) {
                EventBus.getDefault().post(new TextPairH(AppConstants.ERROR, ""));
            } else if (responceString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TextPairH(AppConstants.ERROR, ""));
            } else {
                try {
                    JSONObject responseJson = new JSONObject(responceString);

                    // When "status" is present but is not a known status, ERROR is posted.
                    if (responseJson.has("status")) {
                        String status = responseJson.getString("status");

                        // Comparisons ignore case, and for SUCCESS the server's own status text is
                        // posted, so its case may differ from the constant.
                        if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            EventBus.getDefault().post(new TextPairH(status, ""));
                        } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {
                            // A "data" that is absent or not an object posts FAILURE.
                            if (responseJson.optJSONObject("data") != null && responseJson.get("data") instanceof JSONObject) {
                                JSONObject data = responseJson.getJSONObject("data");
                                // If data has no message key, getString throws and the catch below
                                // posts ERROR instead.
                                EventBus.getDefault().post(new TextPairH(status, data.getString("message")));
                            } else {
                                EventBus.getDefault().post(new TextPairH(AppConstants.FAILURE, ""));
                            }
                        } else if (status.equalsIgnoreCase(AppConstants.FAILURE)) {
                            EventBus.getDefault().post(new TextPairH(AppConstants.FAILURE, ""));
                        } else if (status.equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                            EventBus.getDefault().post(new TextPairH(AppConstants.INSUFFICIENT_FUNDS, ""));
                        } else {
                            EventBus.getDefault().post(new TextPairH(AppConstants.ERROR, ""));
                        }
                    } else {
                        if (responseJson.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) {
                            EventBus.getDefault().post(new TextPairH(AppConstants.FAILURE, ""));
                        } else if (responseJson.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                            EventBus.getDefault().post(new TextPairH(AppConstants.INSUFFICIENT_FUNDS, ""));
                        } else {
                            EventBus.getDefault().post(new TextPairH(AppConstants.ERROR, ""));
                        }
                    }

                } catch (Exception e) {
                    // Any parse or lookup failure in the reply, including a body that is not JSON,
                    // is reported as ERROR.
                    e.printStackTrace();
                    EventBus.getDefault().post(new TextPairH(AppConstants.ERROR, ""));
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // SocketTimeoutException is itself an Exception, so its handler has to come before the
            // general one to be reachable.
            EventBus.getDefault().post(new TextPairH("mcash_account_validation_timeout", ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TextPairH(AppConstants.ERROR, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // No retry policy is supplied here; onRun reports its own failures as events instead of
        // throwing.
        return null;
    }
}
