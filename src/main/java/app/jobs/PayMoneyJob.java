/*
 * Submits a payment to the server and posts the outcome on the default EventBus as a ConfigRecord.
 * The product id, account number, promo code and password are each encrypted, placed with the
 * other values into a JSON text, and that text is encrypted again as the request body. The status
 * in the decrypted reply picks the event. Any status other than FAILURE or INSUFFICIENT_FUNDS
 * carries an ApiError holding the server's code, message and points. FAILURE and
 * INSUFFICIENT_FUNDS get their own records, and parse or transport failures post ERROR. A static
 * counter lets only the newest job do work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ConfigRecord;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.model.ApiError;

public class PayMoneyJob extends BaseJob {

    private static final String TAG = "PayMoneyJob";
    /**
     * Shared by every PayMoneyJob in the process and compared against instanceId at the start of
     * onRun.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    private final String amount;
    private final String productId;
    private final String accountNumber;
    private final String promoCode;
    private final String password;
    private final String paymentType;
    private final String extraInfo;
    private final double displayAmount;
    private final int utilityType;
    private int attemptCount;

    /**
     * Stores the values as given. The account number is stripped of spaces only when the body is
     * built, so the field keeps the caller's spacing.
     */
    public PayMoneyJob(String amount, String productId, String paymentType,
                       String accountNumber, String promo, String extraInfo,
                       String userEnteredPassword, double displayAmount,
                       int utilityType) {
        super();
        this.instanceId = instanceCounter.incrementAndGet();
        this.amount = amount;
        this.productId = productId;
        this.paymentType = paymentType;
        this.accountNumber = accountNumber;
        this.promoCode = promo;
        this.extraInfo = extraInfo;
        this.password = userEnteredPassword;
        this.displayAmount = displayAmount;
        this.utilityType = utilityType;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does any work.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }
        attemptCount += 1;

        ConfigRecord r = null;

        try {
            // Each timeout is 120 seconds. Expiry of any of them throws SocketTimeoutException,
            // which is caught at the end with its own status.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS).build();

            final String URL = AppConstants.BASE_URL
                    + AppConstants.POST_ACCOUNT_REFUNDED_MONEY_PAY;

            // The body sent is encrypted text rather than raw JSON, hence the plain-text media
            // type.
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");

            SharedPreferences sp = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // For example "12 34 56" is sent as "123456". Only the sent value is stripped; the
            // event built below uses the field with its spaces.
            String accountNumber = this.accountNumber.replace(" ", "");

            // Each of these four values is encrypted on its own before being placed in the JSON
            // text.
            String PI = CryptoUtils.encrypt(productId);
            String AAN = CryptoUtils.encrypt(accountNumber);
            String PC = CryptoUtils.encrypt(promoCode);
            String UEP = CryptoUtils.encrypt(password);

            // Every value is written as a JSON string, so a displayAmount of 150.0 appears as
            // "150.0" and a utilityType of 3 appears as "3".
            String postData = "{" + "\"amount\":\"" +
                    amount + "\", "
                    + "\"paymentType\":\"" + paymentType
                    + "\", \"productId\":\"" + PI
                    + "\", \"accountOrMobileNumber\":\"" + AAN
                    + "\", \"promoCode\":\"" + PC
                    + "\",\"userEnteredPassword\":\"" + UEP
                    + "\",\"displayAmount\":\"" + displayAmount
                    + "\",\"utilityType\":\"" + utilityType
                    + "\"}";

            // The whole body is encrypted once more before sending.
            postData = CryptoUtils.encrypt(postData);
            RequestBody body = RequestBody
                    .create(JSON, postData);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sp.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body).url(URL)
                    .build();

            // Blocking call. A failure in the call or a missing body throws into the outer
            // catches.
            String responseBody = client.newCall(request).execute()
                    .body().string();
            responseBody = CryptoUtils.decrypt(responseBody);

            if (responseBody != null) {
                // Here an unavailable text is reported as plain ERROR, not as
                // TEMPORARILY_UNAVAILABLE.
                if (responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    r = new ConfigRecord(AppConstants.ERROR, null, null);
                    EventBus.getDefault().post(r);
                } else {
                    try {
                        JSONObject jResponse = new JSONObject(responseBody);
                        // Any response with "status" other than FAILURE or INSUFFICIENT_FUNDS takes
                        // this branch; when "status" is missing, getString below throws and the
                        // catch posts ERROR.
                        if (jResponse.has("status")
                                && !jResponse.getString("status").equalsIgnoreCase(AppConstants.FAILURE)
                                && !jResponse.getString("status").equalsIgnoreCase(
                                AppConstants.INSUFFICIENT_FUNDS)) {
                            String status = jResponse.getString("status");

                            // getString throws when "data" is absent, which sends the reply to the
                            // catch as ERROR.
                            jResponse.getString("data");

                            JSONObject dataObject = jResponse.getJSONObject("data");
                            String code = dataObject.getString("code");
                            String message = dataObject.getString("message");

                            // All five data fields are required. Any one that is missing or cannot
                            // be converted throws, and ERROR is posted instead of the status.
                            final boolean shouldSaveContact = dataObject.getBoolean("shouldSaveContact");

                            final double cashbackPointsEarned = dataObject.getDouble("cashbackAmountInPoints");
                            final double bonus = dataObject.getDouble("surpriceAmountInPoints");

                            ApiError error = new ApiError();
                            error.setCode(code);
                            error.setMessage(message);
                            error.setCashbackAmountInPoints(cashbackPointsEarned);
                            error.setSurpriseAmountInPoints(bonus);

                            // The record carries the plain amount, product id and unstripped
                            // account number, not the encrypted values that were sent.
                            r = new ConfigRecord(status, error, paymentType, amount
                                    , productId, this.accountNumber, extraInfo, shouldSaveContact);
                        } else if (jResponse.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) {
                            // Only the payment type travels with FAILURE.
                            r = new ConfigRecord(AppConstants.FAILURE, null, paymentType);
                        } else if (jResponse.getString("status").equalsIgnoreCase(
                                AppConstants.INSUFFICIENT_FUNDS)) {
                            r = new ConfigRecord(AppConstants.INSUFFICIENT_FUNDS, null, null);
                        } else {
                            JSONObject dataObject = jResponse.getJSONObject("data");
                            String code = dataObject.getString("code");
                            String message = dataObject.getString("message");
                            ApiError error = new ApiError();
                            error.setCode(code);
                            error.setMessage(message);
                            r = new ConfigRecord(AppConstants.ERROR, error, null);
                        }
                        EventBus.getDefault().post(r);
                    } catch (Exception e) {
                        e.printStackTrace();
                        r = new ConfigRecord(AppConstants.ERROR, null, null);
                        EventBus.getDefault().post(r);
                    }
                }
            } else {
                r = new ConfigRecord(AppConstants.ERROR, null, null);
                EventBus.getDefault().post(r);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            r = new ConfigRecord("mcash_account_validation_timeout", null, null);
            EventBus.getDefault().post(r);
        } catch (Exception e) {
            e.printStackTrace();
            r = new ConfigRecord(AppConstants.ERROR, null, null);
            EventBus.getDefault().post(r);
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Exceptions are caught inside onRun, so only throwables that are not Exceptions reach
        // this method.
        return null;
    }
}
