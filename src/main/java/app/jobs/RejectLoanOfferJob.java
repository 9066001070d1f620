/*
 * Rejects a loan offer. It sends loanId and reasonId as strings in a plain JSON body by POST with
 * the stored access token, then maps the reply to a TextPairJ posted on the default EventBus. A
 * shared counter lets only the most recently created instance run. A success status is passed
 * through, an error with a data object passes its message, and other replies are reported as
 * FAILURE or ERROR. No token refresh is attempted.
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
import app.events.TextPairJ;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

/**
 * Rejects a loan offer with a reason. The outcome is passed as a TextPairJ to EventBus.getDefault().post.
 */
public class RejectLoanOfferJob extends BaseJob {

    private final static String TAG = "RejectLoanOfferJob";

    /**
     * Bumped by each constructor; onRun compares it with this instance's sequenceId and returns
     * without posting if a newer job was created.
     */
    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int sequenceId;

    private int retryCount;

    private final int loanId;
    private final int reasonId;

    public RejectLoanOfferJob(int loanId, int reasonId) {
        this.sequenceId = instanceCounter.incrementAndGet();
        this.loanId = loanId;
        this.reasonId = reasonId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // a newer job of this type supersedes this one
        if (instanceCounter.get() != 0 && sequenceId != instanceCounter.get()) {
            return;
        }

        retryCount++;

        String responseStatus = "", url, resultMsg;
        String result = null;
        SharedPreferences sharedPreferences;

        try {
            String requestBodyStr;
            String deviceId = UUID.randomUUID().toString();
            deviceId = deviceId.substring(0, deviceId.indexOf('-'));
            String deviceDataVal = UUID.randomUUID().toString();
            deviceDataVal = deviceDataVal.substring(0, deviceDataVal.indexOf('-'));

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            url = AppConstants.BASE_URL + AppConstants.POST_REJECT_LOAN_OFFER;

            MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

            JSONObject postData;
            sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);

            postData = new JSONObject();
            // The ids are sent as JSON strings, so a loanId of 42 appears as "42" rather than 42.
            postData.put("loanId", loanId + "");
            postData.put("reasonId", reasonId + "");

            requestBodyStr = postData.toString();
            RequestBody formBody = RequestBody.create(MEDIA_TYPE, requestBodyStr);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(formBody).url(url).build();

            result = client.newCall(request).execute().body().string();

            // Only a null body, or one containing the TEMPORARILY_UNAVAILABLE text, is stopped
            // here; an empty body goes on to parsing, which throws and posts ERROR.
            if (result == null) {
                EventBus.getDefault().post(new TextPairJ(AppConstants.ERROR, ""));
                return;
            }
            if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TextPairJ(AppConstants.ERROR, ""));
                return;
            }

        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            // A timeout gets its own key; this catch must come before the Exception catch, because
            // Java rejects a subclass catch after its superclass.
            EventBus.getDefault().post(new TextPairJ("mcash_account_validation_timeout", ""));
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new TextPairJ(AppConstants.ERROR, ""));
            return;
        }

        try {
            JSONObject json = new JSONObject(result);

            if (json.has("status")) {
                // The status text is held in url and compared ignoring case; on success the event
                // key is this text as received, so its case may differ from AppConstants.SUCCESS.
                url = json.getString("status");
                if (url.equalsIgnoreCase(AppConstants.SUCCESS)) {
                    EventBus.getDefault().post(new TextPairJ(url, ""));
                    return;
                } else if (url.equalsIgnoreCase(AppConstants.ERROR)) {
                    // An ERROR status carries a message only when data is a JSON object; a missing
                    // message key makes getString throw, which ends as ERROR with an empty text.
                    // Any other form of data gives FAILURE.
                    if (json.optJSONObject("data") != null && json.get("data") instanceof JSONObject) {
                        JSONObject dataJson = json.getJSONObject("data");
                        resultMsg = dataJson.getString("message");
                        EventBus.getDefault().post(new TextPairJ(url, resultMsg));

                        return;
                    }

                    EventBus.getDefault().post(new TextPairJ(AppConstants.FAILURE, ""));

                    return;
                } else {
                    // Any status other than success or error maps to FAILURE.
                    EventBus.getDefault().post(new TextPairJ(AppConstants.FAILURE, ""));
                    return;
                }
            } else {
                responseStatus = json.getString("status");

                if (responseStatus.equalsIgnoreCase(AppConstants.FAILURE)) {
                    EventBus.getDefault().post(new TextPairJ(AppConstants.FAILURE, ""));
                } else if (responseStatus.equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                    EventBus.getDefault().post(new TextPairJ(AppConstants.INSUFFICIENT_FUNDS, ""));
                } else {
                    EventBus.getDefault().post(new TextPairJ(AppConstants.ERROR, ""));
                }

                return;
            }

        } catch (Exception e) {
            // A reply that is not valid JSON lands here and is posted as ERROR with an empty text.
            e.printStackTrace();
            EventBus.getDefault().post(new TextPairJ(AppConstants.ERROR, ""));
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
