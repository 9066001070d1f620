/*
 * Submits a QR-code payment: the constructor captures the payment details, and onRun builds a JSON
 * body, passes it through CryptoUtils.encrypt and sends it by PUT with the stored access token.
 * The reply is passed through CryptoUtils.decrypt and parsed. The result is posted on the default
 * EventBus as an Article, with an ApiError built from the reply's data object. A class-wide
 * counter lets only the most recently built job proceed; timeouts get their own status string and
 * other failures are posted as ERROR.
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
import okhttp3.RequestBody;
import okhttp3.MediaType;

/**
 * QrPaymentJob2 - QR code payment processing job
 * <p>
 * Handles QR code-based payment requests with encrypted data transmission.
 */
public class QrPaymentJob2 extends BaseJob {

    private static final String TAG = "QrPaymentJob2";
    /**
     * The constructor's incrementAndGet leaves this at least 1 once any job exists, so the
     * non-zero test in onRun always passes and the check reduces to whether a newer job was built.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId;
    private int attemptCount;

    // Payment parameters
    private final String amount;
    /**
     * Values are captured at construction; in the body only amount is sent as given, the others
     * used there each pass through CryptoUtils.encrypt first.
     */
    private final String accountId;
    private final String userPassword;
    private final String merchantId;
    private final String qrCode;
    private final String fullQr;
    private final double feeRate;
    private final String reference;

    public QrPaymentJob2(String amount, String accountId, String userPassword,
                         String merchantId, String qrCode, String fullQr,
                         double feeRate, String reference) {
        // Taking a new id here makes any earlier QrPaymentJob2 that has not yet run stale.
        this.requestId = requestCounter.incrementAndGet();
        this.amount = amount;
        this.accountId = accountId;
        this.userPassword = userPassword;
        this.merchantId = merchantId;
        this.qrCode = qrCode;
        this.fullQr = fullQr;
        this.feeRate = feeRate;
        this.reference = reference;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        try {
            // Check for stale requests
            if (requestCounter.get() != 0 && requestId != requestCounter.get()) {
                // Example: if two payments are queued before either runs, the first sees the
                // counter at 2 against its id 1 and returns without posting, so only the second is
                // sent.
                return;
            }

            attemptCount++;

            // Build HTTP client
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // Preferences supply the Authorization token used below; with no stored token the
            // header value is an empty string.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefs.getString(AppConstants.DEVICE_ID, "");

            // text/plain because the body sent is the CryptoUtils.encrypt output of the JSON text,
            // not the JSON itself.
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            System.currentTimeMillis();

            String endpoint = AppConstants.BASE_URL + AppConstants.JUSTPAY_PAY_QR;

            // Build encrypted JSON body
            JSONObject body = new JSONObject();
            // amount is the one field placed without encryption; each other field is encrypted on
            // its own, and the whole object is encrypted again when the payload is built.
            body.put("amount", amount);
            body.put("merchantId", CryptoUtils.encrypt(merchantId));
            body.put("accountId", CryptoUtils.encrypt(accountId));
            body.put("userEnteredPassword", CryptoUtils.encrypt(userPassword));
            body.put("qrCode", CryptoUtils.encrypt(qrCode));
            body.put("reference", CryptoUtils.encrypt(reference));
            body.put("fullQr", CryptoUtils.encrypt(fullQr));

            RequestBody payload = RequestBody.create(mediaType, CryptoUtils.encrypt(body.toString()));

            // This endpoint is called with PUT, unlike the POST used by the other jobs here.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(payload)
                    .url(endpoint)
                    .build();

            // Blocks until the reply or a 60-second timeout; a timeout is caught as
            // SocketTimeoutException below.
            String encryptedResponse = httpClient.newCall(request).execute().body().string();
            String response = CryptoUtils.decrypt(encryptedResponse);

            // A null decrypt result and a reply containing the TEMPORARILY_UNAVAILABLE marker are
            // both reported as plain ERROR, with no separate unavailable status.
            if (response == null) {
                EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
            } else if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
            } else {
                try {
                    JSONObject responseJson = new JSONObject(response);

                    // A success reply must carry a data object with code, message,
                    // shouldSaveContact and responseCode; any missing or mistyped one throws and
                    // is reported as ERROR with null by the catch below.
                    if (responseJson.has("status") &&
                        responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                        String status = responseJson.getString("status");
                        JSONObject dataObj = responseJson.getJSONObject("data");
                        String code = dataObj.getString("code");
                        String message = dataObj.getString("message");
                        boolean shouldSaveContact = dataObj.getBoolean("shouldSaveContact");
                        int responseCode = dataObj.getInt("responseCode");

                        ApiError apiError = new ApiError();
                        apiError.setCode(code);
                        apiError.setMessage(message);
                        apiError.setResponseCode(responseCode);

                        // The success event carries the server's status, the ApiError, the amount
                        // and accountId as passed in, empty strings in the other text slots,
                        // shouldSaveContact from the reply, and false in the last slot.
                        EventBus.getDefault().post(new Article(
                            status,
                            apiError,
                            amount,
                            "",
                            "",
                            accountId,
                            "",
                            "",
                            shouldSaveContact,
                            false
                        ));
                    } else {
                        // A non-success reply is still read for code, message and responseCode so
                        // listeners get the server's ApiError with the ERROR status; a reply
                        // without that data object falls to the catch and posts ERROR with null.
                        JSONObject dataObj = responseJson.getJSONObject("data");
                        String code = dataObj.getString("code");
                        String message = dataObj.getString("message");
                        int responseCode = dataObj.getInt("responseCode");

                        ApiError apiError = new ApiError();
                        apiError.setCode(code);
                        apiError.setMessage(message);
                        apiError.setResponseCode(responseCode);

                        EventBus.getDefault().post(new Article(AppConstants.ERROR, apiError));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new Article("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Only Errors reach this, since onRun catches every Exception.
        return null;
    }
}
