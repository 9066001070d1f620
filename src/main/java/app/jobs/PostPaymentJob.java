/*
 * Background job that submits a payment built from its constructor values and reports the outcome
 * as an Article event on the default EventBus. onRun strips spaces from the account number and
 * encrypts the product id, account number, promo code and password one by one. It places them in a
 * hand-built JSON string, encrypts that whole string and posts it with the stored access token.
 * The reply's data block supplies a code and message wrapped in an ApiError. Any missing field,
 * bad JSON or network failure becomes ERROR, a timeout gets its own key, and only the newest
 * instance runs.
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
import app.events.Article;
import app.model.ApiError;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PostPaymentJob extends BaseJob {
    private final static String TAG = "PostPaymentJob";
    final private String amount;
    final private String productId;
    final private String paymentType;
    final private String accountOrMobileNumber;
    final private String promoCode;
    /**
     * accountType and customerName are not sent to the server; they are carried only into the
     * success event alongside the other request values.
     */
    final private String accountType;
    final private String customerName;
    final private String userPassword;
    final private String extraInfo;
    /**
     * Sent as the double's string form, e.g. 150.0 becomes "150.0".
     */
    final private double displayAmount;
    final private int utilityType;
    private int attemptCount;
    /**
     * The n-th job built gets id n, and onRun returns silently unless this id equals the counter's
     * current value.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public PostPaymentJob(String amount, String accountType, String productId, String paymentType, String accountOrMobileNumber, String promoCode, String customerName, String userPassword, String extraInfo, double finalDisplayAmount, int utilityType) {
        this.amount = amount;
        this.accountType = accountType;
        this.productId = productId;
        this.paymentType = paymentType;
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.promoCode = promoCode;
        this.customerName = customerName;
        this.userPassword = userPassword;
        this.extraInfo = extraInfo;
        this.displayAmount = finalDisplayAmount;
        this.utilityType = utilityType;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type runs
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;
        attemptCount++;
        try {
            // Uses 60-second connect, write and read timeouts, half those of the other jobs here.
            OkHttpClient httpClient = (new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)).build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");

            MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/plain; charset=utf-8");

            // Spaces are removed only for the request, e.g. "017 1234 5678" is sent as
            // "01712345678". The event still gets the original spaced value.
            String accountNumber = accountOrMobileNumber.replace(" ", "");

            String encryptedProductId = CryptoUtils.encrypt(productId);
            String encryptedAccountNumber = CryptoUtils.encrypt(accountNumber);
            String encryptedPromoCode = CryptoUtils.encrypt(promoCode);
            String encryptedUserPassword = CryptoUtils.encrypt(userPassword);
            // The district code is always the encrypted form of an empty string.
            String encryptedDistrictNumber = CryptoUtils.encrypt("");

            // Sensitive fields are encrypted individually, then the whole JSON text is encrypted
            // again. amount, paymentType, displayAmount and utilityType sit unencrypted inside
            // that outer layer, all as quoted strings.
            String bodyStr = CryptoUtils.encrypt("{\"amount\":\"" + amount + "\"," +
                    " \"productId\":\"" + encryptedProductId + "\"," +
                    " \"paymentType\":\"" + paymentType + "\"," +
                    " \"accountOrMobileNumber\":\"" + encryptedAccountNumber + "\"," +
                    " \"promoCode\":\"" + encryptedPromoCode + "\"," +
                    "\"userEnteredPassword\":\"" + encryptedUserPassword + "\"," +
                    "\"districtCode\":\"" + encryptedDistrictNumber + "\"," +
                    "\"displayAmount\":\"" + displayAmount + "\"," +
                    "\"utilityType\":\"" + utilityType + "\"" +
                    "}");

            RequestBody body = RequestBody.create(MEDIA_TYPE_MARKDOWN, bodyStr);
            Request req = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(AppConstants.BASE_URL + AppConstants.POST_PP_PAY).build();
            String responseStr;
            responseStr = CryptoUtils.decrypt(httpClient.newCall(req).execute().body().string());

            // Only null is caught here. An empty reply goes on to the JSON parse, which throws,
            // and the inner catch reports it as ERROR.
            if (responseStr == null) {
                EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
                return;
            }
            if (responseStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
                return;
            }

            try {
                JSONObject jsonResponse = new JSONObject(responseStr);

                // With a status present, the server's status string is forwarded unchanged
                // whatever its value, together with the request details.
                if (jsonResponse.has("status")) {
                    String status = jsonResponse.getString("status");
                    // data must hold code, message and shouldSaveContact. A missing one throws,
                    // and the inner catch posts ERROR with no ApiError.
                    JSONObject jsonData = jsonResponse.getJSONObject("data");

                    String refId = jsonData.getString("code");
                    String message = jsonData.getString("message");
                    boolean shouldSaveAccount = jsonData.getBoolean("shouldSaveContact");

                    ApiError error = new ApiError();
                    error.setCode(refId);
                    error.setMessage(message);

                    // The last argument is false on this path.
                    EventBus.getDefault().post(new Article(status, error, amount, productId, paymentType, accountType, accountOrMobileNumber, customerName, shouldSaveAccount, false));
                } else {
                    // Without a status the reply is treated as an error, but its data code and
                    // message still reach subscribers through the ApiError.
                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                    String refId = jsonData.getString("code");
                    String message = jsonData.getString("message");

                    ApiError error = new ApiError();
                    error.setCode(refId);
                    error.setMessage(message);

                    EventBus.getDefault().post(new Article(AppConstants.ERROR, error));
                }
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A connect, write or read timeout lands here before the general catch and is reported
            // under its own key.
            EventBus.getDefault().post(new Article("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
        }
    }
}
