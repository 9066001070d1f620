/*
 * Submits a product payment to the server's card-refunded-money pay endpoint and reports the
 * outcome only as ConfigRecord events on EventBus. The constructor stores the request fields and
 * numbers the job from a static counter shared by all instances. onRun compares that number with
 * the counter, so jobs that are no longer the newest return at once. It builds a body, passes some
 * fields and then the whole body through CryptoUtils.encrypt, posts it with the stored access
 * token, decrypts the reply and maps its status to one event. Handled failures, including
 * timeouts, become events rather than exceptions.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ConfigRecord;
import app.model.ApiError;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AccountValidationJob2 extends BaseJob {

    private static final String TAG = "AccountValidationJob2";
    private int attempts;

    private final String amount;
    private final String productId;
    private final String paymentType;
    private final String accountOrMobileNumber;
    private final String promoCode;
    private final String accountName;
    private final String userEnteredPassword;
    private final double displayAmount;
    private final int utilityType;
    private final int instanceId;
    /**
     * Shared by every instance in the process; each constructor call increments it, so its current
     * value equals the instanceId of the newest job.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public AccountValidationJob2(String amount,
                                String productId,
                                String paymentType,
                                String accountOrMobileNumber,
                                String promoCode,
                                String accountName,
                                String userEnteredPassword,
                                double displayAmount,
                                int utilityType) {
        // Ids run 1, 2, 3 in creation order: if jobs 1 and 2 both exist, job 1 later reads a
        // counter of 2 and leaves onRun without sending anything or posting an event.
        this.instanceId = instanceCounter.incrementAndGet();
        this.amount = amount;
        this.productId = productId;
        this.paymentType = paymentType;
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.promoCode = promoCode;
        this.accountName = accountName;
        this.userEnteredPassword = userEnteredPassword;
        this.displayAmount = displayAmount;
        this.utilityType = utilityType;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // only the most recently created job of this type does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;
        attempts++;

        try {
            // A new client is built on each run, with separate 120-second limits for connect,
            // write and read; exceeding any of them raises SocketTimeoutException, which the outer
            // catch turns into the timeout event.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_CARD_REFUNDED_MONEY_PAY;
            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            // Only ACCESS_TOKEN is read from these preferences; if it is absent, the Authorization
            // header is sent with an empty value.
            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Only spaces are removed, so "024 123 4567" is sent as "0241234567"; the success
            // event still carries the number as it was given.
            String main_number = accountOrMobileNumber.replace(" ", "");
            // These four values go through CryptoUtils.encrypt one by one, while amount,
            // paymentType, displayAmount and utilityType go into the body as given.
            String loc_prod_id = CryptoUtils.encrypt(productId);
            String loc_acct_id = CryptoUtils.encrypt(main_number);
            String loc_promo = CryptoUtils.encrypt(promoCode);
            String loc_pass = CryptoUtils.encrypt(userEnteredPassword);

            // The body is built by concatenation, and every value is written as a JSON string:
            // displayAmount 25.0 becomes "25.0" and utilityType 3 becomes "3".
            String json = "{" +
                                "\"amount\":\"" + amount +"\", " +
                                "\"paymentType\":\"" + paymentType +"\", " +
                                "\"productId\":\"" + loc_prod_id +"\", " +
                                "\"accountOrMobileNumber\":\"" + loc_acct_id +"\", " +
                                "\"promoCode\":\"" +  loc_promo +"\"," +
                                "\"userEnteredPassword\":\"" + loc_pass + "\"," +
                                "\"displayAmount\":\"" + displayAmount + "\"," +
                                "\"utilityType\":\"" + utilityType + "\"" +
                            "}";

            // The finished JSON text, which already holds the individually processed fields, goes
            // through encrypt once more and is sent as text/plain.
            json = CryptoUtils.encrypt(json);

            RequestBody body = RequestBody.create(MEDIA_TYPE, json);

            Request httpRequestBuilder = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String jsonString = client.newCall(httpRequestBuilder)
                    .execute()
                    .body()
                    .string();
            // A null result from decrypt, like a reply containing TEMPORARILY_UNAVAILABLE below,
            // ends the run with a bare ERROR event and no parsing.
            jsonString = CryptoUtils.decrypt(jsonString);
            if (jsonString == null) {
                EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR, null, null));
                return;
            }

            if (jsonString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR, null, null));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                // Any status present other than FAILURE or INSUFFICIENT_FUNDS, compared without
                // regard to case, counts as a result and is forwarded unchanged as the event
                // status.
                if (jsonObject.has("status")
                        && !jsonObject.getString("status").equalsIgnoreCase(AppConstants.FAILURE)
                        && !jsonObject.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                    String status = jsonObject.getString("status");
                    jsonObject.getString("data");
                    // data must be an object holding code, message, shouldSaveContact and both
                    // point amounts; if any key is missing or has the wrong type, org.json throws
                    // and the inner catch posts ERROR instead of a partial result.
                    JSONObject d = jsonObject.getJSONObject("data");
                    String code = d.getString("code");
                    String message = d.getString("message");
                    boolean shouldSaveContact = d.getBoolean("shouldSaveContact");
                    // display cashback in points
                    double cashbackAmountInPoints = d.getDouble("cashbackAmountInPoints");
                    double surpriceAmountInPoints = d.getDouble("surpriceAmountInPoints");

                    ApiError apiError = new ApiError();
                    apiError.setCode(code);
                    apiError.setMessage(message);
                    apiError.setCashbackAmountInPoints(cashbackAmountInPoints);
                    apiError.setSurpriseAmountInPoints(surpriceAmountInPoints);

                    // Besides the server's values, the event carries the job's own inputs, with
                    // productId and the account number in their original, unprocessed form.
                    EventBus.getDefault().post(new ConfigRecord(
                            status,
                            apiError,
                            paymentType,
                            amount,
                            productId,
                            accountOrMobileNumber,
                            accountName,
                            shouldSaveContact));

                } else {
                    // This branch runs when "status" is a failure or insufficient-funds reply; when
                    // "status" is absent, getString throws here and the inner catch posts ERROR.
                    String status = jsonObject.getString("status");
                    // A failure reply passes paymentType in the event's third slot, while the
                    // insufficient-funds event carries null there.
                    if (status.equalsIgnoreCase(AppConstants.FAILURE)) {
                        EventBus.getDefault().post(new ConfigRecord(
                                AppConstants.FAILURE,
                                        null, paymentType));
                    }else if (status.equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                        EventBus.getDefault().post(new ConfigRecord(
                                AppConstants.INSUFFICIENT_FUNDS,
                                null, null));
                    } else {
                        JSONObject d = jsonObject.getJSONObject("data");
                        String code = d.getString("code");
                        String message = d.getString("message");
                        ApiError apiError = new ApiError();
                        apiError.setCode(code);
                        apiError.setMessage(message);
                        EventBus.getDefault().post(new ConfigRecord(
                                AppConstants.ERROR,
                                apiError,
                                null));
                    }
                }
            } catch (Exception exception) {
                // Reached when the JSON is malformed or a key is missing or mistyped in either
                // branch; the network call sits outside this try, so timeouts reach the outer
                // catch.
                exception.printStackTrace();
                EventBus.getDefault().post(new ConfigRecord(
                        AppConstants.ERROR,
                        null,
                        null));
            }

        } catch (SocketTimeoutException exception) {
            exception.printStackTrace();
            // Only a socket timeout gets this separate status string; any other exception,
            // including one from reading the body or from decrypt, posts ERROR.
            EventBus.getDefault().post(new ConfigRecord("mcash_account_validation_timeout",
                            null, null));
        } catch (Exception exception) {
            exception.printStackTrace();
            EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR,
                            null, null));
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
