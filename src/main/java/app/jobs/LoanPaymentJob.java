/*
 * Pays one loan instalment by card and reports the outcome by posting a
 * LoanInstalmentCardPaymentEvent. The event carries a status key, a text, a response code and a
 * JSON string. onRun skips the job if a newer instance exists, encrypts each request field
 * separately, sends them in a JSON body by PUT with the stored access token, and parses the plain
 * JSON reply. A success reply yields the paid date and two point amounts, and an error reply with
 * a data object yields its message and code. An invalid-token reply triggers one refresh and a
 * re-entry into onRun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.LoanInstalmentCardPaymentEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

/**
 * Pays a loan installment by card.
 */
public class LoanPaymentJob extends BaseJob {
    /**
     * Pays one loan instalment by card and reports a LoanInstalmentCardPaymentEvent to EventBus.getDefault().post.
     */
    private final static String TAG = "LoanPaymentJob";

    /**
     * Shared across all instances and bumped by each constructor, so only the most recently
     * created job passes the check at the start of onRun; older ones return without posting.
     */
    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int sequenceId;
    /**
     * Incremented on each onRun of this instance, so the run after a token refresh sees 2 and does
     * not refresh again.
     */
    private int retryCount;
    private final String cardId;
    private final String userPassword;
    private final String threeDSecureId;
    private final String loanInstallmentId;
    private final double displayAmount;

    public LoanPaymentJob(String cardId, String userPassword, String threeDSecureId,
                          String loanInstallmentId, double displayAmount) {
        this.sequenceId = instanceCounter.incrementAndGet();
        this.cardId = cardId;
        this.userPassword = userPassword;
        this.threeDSecureId = threeDSecureId;
        this.loanInstallmentId = loanInstallmentId;
        this.displayAmount = displayAmount;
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

        String responseStatus = "", deviceId, url, paidDate, message;
        int responseCode;
        SharedPreferences sharedPreferences;
        String result;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

            long startTime = System.currentTimeMillis();

            // Each value is encrypted on its own; the resulting strings are then placed unchanged
            // inside the JSON text below.
            String encCardId = CryptoUtils.encrypt(cardId);
            String encUserPasswordId = CryptoUtils.encrypt(userPassword);
            String encThreeDSecureId = CryptoUtils.encrypt(threeDSecureId);
            String encLoanInstallmentId = CryptoUtils.encrypt(loanInstallmentId);

            long stopTime = System.currentTimeMillis();

            url = AppConstants.BASE_URL + AppConstants.PUT_INAPP_LOAN_PAYMENT_JP;

            // The body is built by string concatenation; displayAmount goes in as the text of the
            // double inside quotes, so an amount of 1500 is sent as "1500.0".
            RequestBody formBody = RequestBody.create(MEDIA_TYPE, "{\"cardId\":\"" + encCardId + "\", "
                    + "\"userEnteredPassword\":\"" + encUserPasswordId + "\", "
                    + "\"threeDSecureId\":\"" + encThreeDSecureId + "\", "
                    + "\"loanInstallmentId\":\"" + encLoanInstallmentId + "\","
                    + "\"displayAmount\":\"" + displayAmount + "\"}");

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(formBody).url(url).build();

            result = client.newCall(request).execute().body().string();

            // Only a null body is stopped here; an empty reply goes on to the JSON parse below,
            // which throws and is posted as ERROR.
            if (result == null) {
                EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null,
                        0, null));
                return;
            }

            if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null,
                        0, null));
                return;
            }

        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent("mcash_account_validation_timeout",
                    null, 0, null));
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR,
                    null, 0, null));
            return;
        }

        try {
            JSONObject json = new JSONObject(result);

            if (json.has("status")) {
                responseStatus = json.getString("status");

                //success
                if (responseStatus.equalsIgnoreCase(AppConstants.SUCCESS)) {

                    if (json.has("data") && !json.isNull("data")) {

                        // A success carries a nested object at data.data; if the outer data is not
                        // an object or lacks an inner data object, getJSONObject throws and the
                        // catch posts ERROR.
                        JSONObject objectData = json.getJSONObject("data").getJSONObject("data");

                        if (objectData.has("paidDate")) {
                            // The paid date is read as a long and formatted with a day-month-year,
                            // 12-hour pattern; when the key is absent the event carries an empty
                            // string.
                            paidDate = CryptoUtils.formatDate(objectData.getLong("paidDate"),
                                    "dd-MM-yyyy hh:mm a");
                        } else {
                            paidDate = "";
                        }

                        JSONObject responseDataJson = new JSONObject();
                        // Both point values must be present as numbers, otherwise getDouble throws
                        // and the whole success becomes ERROR. The second is read from the reply
                        // key surpriceAmountInPoints but written as surpriseAmountInPoints, the
                        // name receivers of the event see.
                        responseDataJson.put("cashbackAmountInPoints", objectData.
                                getDouble("cashbackAmountInPoints"));
                        responseDataJson.put("surpriseAmountInPoints", objectData.
                                getDouble("surpriceAmountInPoints"));

                        // On success the second event field holds the paid date and the fourth
                        // holds the point amounts as a JSON string; the code is 0.
                        EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.SUCCESS, paidDate,
                                0, responseDataJson.toString()));
                        return;
                    }

                    // A success status without a usable data field is reported as ERROR with an
                    // empty text.
                    EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, "",
                            0,null));

                    return;
                }
            }

            // Any non-null data field is taken as an error description. It is checked before the token
            // error, so a reply with both data and an error key never triggers a refresh.
            if (json.has("data") && !json.isNull("data")) {
                JSONObject dataJson = json.getJSONObject("data");

                // On error the second field holds the server message, and the code is responseCode
                // when present, otherwise 0.
                if (dataJson.has("message") && dataJson.getString("message") != null) {
                    message = dataJson.getString("message");

                    if (dataJson.has("responseCode")) {
                        responseCode = dataJson.getInt("responseCode");
                        EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, message,
                                responseCode, null));
                        return;
                    }

                    EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, message,
                            0, null));
                    return;
                }

                EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, "",
                        0, null));

                return;
            }

            //access token expired
            if (json.has("error") && json.getString("error")
                    .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                // The first run refreshes the token and re-enters onRun; that run repeats the
                // newer-job check and raises retryCount to 2, so a second INVALID_TOKEN posts
                // ERROR. A null or unsuccessful refresh posts INVALID_TOKEN.
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null
                            && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(
                                AppConstants.INVALID_TOKEN, null, 0, null));
                    }
                } else {
                    EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(
                            AppConstants.ERROR, null, 0, null));
                }
                return;
            }

            // A reply with no success status, no data and no token error is reported as FAILED.
            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.FAILED, null,
                    0, null));

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null,
                    0, null));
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
