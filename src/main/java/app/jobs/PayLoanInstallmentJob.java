/*
 * Pays a loan installment by card. The card id, user-entered password, 3-D Secure id and
 * installment id are each encrypted with CryptoUtils and sent with the display amount in a PUT to
 * the in-app loan card payment endpoint, authorized by the stored access token. Only the newest
 * constructed instance does the request. The reply becomes LoanInstalmentCardPaymentEvent posts:
 * on success, the formatted paid date and a JSON string of cashback and surprise points; otherwise
 * ERROR with any server message, INVALID_TOKEN, FAILED or a timeout key. An INVALID_TOKEN error
 * leads to at most one token refresh followed by a recursive rerun of onRun.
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
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PayLoanInstallmentJob extends BaseJob {

    private final int jobId;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    
    private static final String TAG = PayLoanInstallmentJob.class.getSimpleName();

    /**
     * Incremented on each onRun call, the recursive one included, so the refresh branch can run at
     * most once per instance.
     */
    private int retryCount;

    /**
     * The inputs are held as given and encrypted anew on every run, so a rerun after a refresh
     * encrypts them again.
     */
    private final String cardId;
    private final String userEnteredPassword;
    private final String threeDSecureId;
    private final String loanInstallmentId;
    private final double displayAmount;

    public PayLoanInstallmentJob(String cardId, String userEnteredPassword, String threeDSecureId, String loanInstallmentId, double displayAmount) {
        jobId = instanceCounter.incrementAndGet();

        this.cardId = cardId;
        this.userEnteredPassword = userEnteredPassword;
        this.threeDSecureId = threeDSecureId;
        this.loanInstallmentId = loanInstallmentId;
        this.displayAmount = displayAmount;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does the work
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            return;
        }

        retryCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String token = pref.getString(AppConstants.DEVICE_ID, "");

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            // Each field is encrypted separately and then placed in the body as a JSON string
            // value.
            final String cardId1 = CryptoUtils.encrypt(cardId);
            final String userEnteredPassword1 = CryptoUtils.encrypt(userEnteredPassword);
            final String threeDSecureId1 = CryptoUtils.encrypt(threeDSecureId);
            final String loanInstallmentId1 = CryptoUtils.encrypt(loanInstallmentId);

            final String url = AppConstants.BASE_URL + AppConstants.PUT_INAPP_LOAN_PAYMENT_CARD;

            // The JSON text is built by concatenation; displayAmount is quoted as text in Java's
            // double form, so 1500 becomes "1500.0".
            RequestBody body = RequestBody.create(JSON, "{\"cardId\":\"" + cardId1 + "\", \"userEnteredPassword\":\"" + userEnteredPassword1 + "\", \"threeDSecureId\":\"" + threeDSecureId1 + "\", \"loanInstallmentId\":\"" + loanInstallmentId1 +"\",\"displayAmount\":\"" + displayAmount + "\"}");

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url)
                    .build();


            // Blocks until the reply arrives or a 60-second timeout fires; a timeout goes to the
            // SocketTimeoutException handler at the end.
            String res = client.newCall(request).execute().body().string();

            if (res != null) {

                // An unavailable marker anywhere in the raw reply posts ERROR without any parsing.
                if (res.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null, 0, null));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(res);

                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                                // The result sits two levels deep, under data and then data again;
                                // if the inner level is missing, getJSONObject throws and the
                                // catch posts ERROR.
                                JSONObject result = jsonObject.getJSONObject("data").getJSONObject("data");

                                String paidDate = "";
                                if (result.has("paidDate")) {
                                    // Without a paidDate key the date stays an empty string; with
                                    // one, it is read as a long and formatted day-month-year with
                                    // 12-hour time and an AM/PM marker.
                                    paidDate = CryptoUtils.formatDate(result.getLong("paidDate"), "dd-MM-yyyy hh:mm a");
                                }
                                double cashbackAmountInPoints = result.getDouble("cashbackAmountInPoints");
                                // The value is read from the server key surpriceAmountInPoints and
                                // sent on under surpriseAmountInPoints; both point values are
                                // required, and a missing one throws into the catch.
                                double surpriseAmountInPoints = result.getDouble("surpriceAmountInPoints");

                                JSONObject pointsJson = new JSONObject();
                                pointsJson.put("cashbackAmountInPoints", cashbackAmountInPoints);
                                pointsJson.put("surpriseAmountInPoints", surpriseAmountInPoints);

                                // The points travel as a JSON string in the last event field,
                                // which subscribers parse back using the two key names above.
                                EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.SUCCESS, paidDate, 0, pointsJson.toString()));
                            } else {
                                EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, "", 0, null));
                            }
                        } else if (jsonObject.has("data") && jsonObject.getString("data") != null) {
                            // If data is not an object, getJSONObject throws and the catch posts
                            // ERROR.
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data.has("message") && data.getString("message") != null) {
                                EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, data.getString("message"), 0, null));
                            } else {
                                EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, "", 0, null));
                            }
                        } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // On the first run retryCount is 1, so the job refreshes and reruns;
                            // the rerun makes it 2, so another INVALID_TOKEN posts ERROR.
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null) {
                                    if (refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The rerun repeats the encryption and the request, and
                                        // posts its own event.
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.INVALID_TOKEN, null, 0, null));
                                    }
                                } else {
                                    EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.INVALID_TOKEN, null, 0, null));
                                }
                            } else {
                                EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null, 0, null));
                            }
                        } else {
                            // A reply with no success status, no data and no INVALID_TOKEN error
                            // is reported as FAILED, a different key from ERROR.
                            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.FAILED, null, 0, null));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null, 0, null));
                    }
                }
            } else
                EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null, 0, null));

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts post the timeout key rather than ERROR, the same key the other jobs in this
            // package use.
            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent("mcash_account_validation_timeout", null, 0, null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null, 0, null));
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
