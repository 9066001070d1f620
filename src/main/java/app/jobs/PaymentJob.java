/*
 * Submits an in-app payment and reports the outcome as one ConfigRecord event on EventBus. onRun
 * encrypts the product id, the space-stripped account number, the promo code and the password, and
 * adds them to a JSON body with the amounts and types. It then encrypts the whole JSON text and
 * posts it as plain text with the stored access token. The reply is decrypted, parsed and mapped
 * by its status field, and socket timeouts get their own status. Only the newest constructed
 * PaymentJob makes the call; older instances return at once.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.CryptoUtils;
import app.events.ConfigRecord;
import app.model.ApiError;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

public class PaymentJob extends BaseJob {

    private static final String TAG = "PaymentJob";
    /**
     * amount and paymentType go into the JSON unencrypted and the others encrypted, except
     * reference, which is not sent. amount, productId, accountNumber, reference and paymentType
     * are echoed into the success event.
     */
    private final String                productId, amount, paymentType, accountNumber, promoCode, reference, password;
    private int attempts;
    /**
     * Shared across instances; serial equals counter only for the most recently constructed job,
     * and onRun lets only that job through.
     */
    private static final AtomicInteger  counter = new AtomicInteger(0);
    private final int                   serial = counter.incrementAndGet();
    private final double                displayAmount;
    private final int                   utilityType;

    public PaymentJob(String amount, String productId, String paymentType, String accountNumber, String promoCode, String reference, String password, double displayAmount, int utilityType) {
        this.amount                 = amount;
        this.productId              = productId;
        this.paymentType            = paymentType;
        this.accountNumber          = accountNumber;
        this.promoCode              = promoCode;
        this.reference              = reference;
        this.password               = password;
        this.displayAmount          = displayAmount;
        this.utilityType            = utilityType;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int retryCount, Throwable throwable) {

    }


    @Override
    public void onRun() throws Throwable {
        // Example: a payment is queued twice with serials 5 and 6; job 5 sees counter 6 and
        // returns without posting an event.
        if (counter.get() != 0 && serial != counter.get()) {
            return;
        }
        attempts++;

        try {

            UUID    requestId     = UUID.randomUUID();
            String  messageId     = requestId.toString();
                    messageId     = messageId.substring(0, messageId.indexOf('-'));
            UUID    txnId         = UUID.randomUUID();
            String  transactionId = txnId.toString();
                    transactionId = transactionId.substring(0, transactionId.indexOf('-'));

            // The timeouts are 120 seconds. A timeout during the call throws
            // SocketTimeoutException to the outer catch.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();

            String url = BASE_URL + INAPP_CREDIT_PAY;
            MediaType MEDIA_TYPE = MediaType.get("text/plain; charset=utf-8");

            //Getting Access Token from Shared Preferences
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String accessToken          = sharedPreferences.getString(ACCESS_TOKEN, "");

            // Removes ordinary spaces only, so "1234 5678" becomes "12345678". The success event
            // still carries the unstripped accountNumber.
            String strippedAccountNumber = accountNumber.replace(" ", "");

            //Encrypting variables
            String productIdEnc         = CryptoUtils.encrypt(productId);
            String accountNumberEnc     = CryptoUtils.encrypt(strippedAccountNumber);//sending the account number without white space
            String promoCodeEnc         = CryptoUtils.encrypt(promoCode);
            String passwordEnc          = CryptoUtils.encrypt(password);

            //Building the json body for the request
            JSONObject jsonBody         = new JSONObject();
            jsonBody.put("amount", String.valueOf(amount));
            jsonBody.put("paymentType", String.valueOf(paymentType));
            jsonBody.put("productId", String.valueOf(productIdEnc));
            jsonBody.put("accountOrMobileNumber", String.valueOf(accountNumberEnc));
            jsonBody.put("promoCode", String.valueOf(promoCodeEnc));
            jsonBody.put("userEnteredPassword", String.valueOf(passwordEnc));
            // String.valueOf on a double gives Java's decimal form, so 25 becomes "25.0".
            jsonBody.put("displayAmount", String.valueOf(displayAmount));
            jsonBody.put("utilityType", String.valueOf(utilityType));
            // The whole JSON text is encrypted, so the body is ciphertext sent as text/plain
            // rather than JSON.
            RequestBody requestBody     = RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(jsonBody.toString()));

            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, accessToken)
                    .post(requestBody)
                    .url(url)
                    .build();


             /**-------------------------------------------------------Sending the POST request to backend--------------------------------------------------------------*/
            String responseWithTemporaryPassword = httpClient.newCall(request).execute().body().string();
            // The reply is treated as encrypted too; if decrypt throws, the outer catch posts
            // ERROR.
            String responseString = CryptoUtils.decrypt(responseWithTemporaryPassword);

            try {
                // A null reply, or one containing the TEMPORARILY_UNAVAILABLE text, posts ERROR
                // without parsing.
                if (responseString == null) {
                    EventBus.getDefault().post(new ConfigRecord(ERROR, null, null));
                }
                else if (responseString.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new ConfigRecord(ERROR, null, null));
                }
                else {
                    JSONObject jsonRootObject = new JSONObject(responseString);

                    // Any response that has a status other than FAILURE or INSUFFICIENT_FUNDS goes
                    // through this branch; those two statuses go to their own branches below.
                    if (jsonRootObject.has("status")
                            && !jsonRootObject.getString("status").equalsIgnoreCase(FAILURE)
                            && !jsonRootObject.getString("status").equalsIgnoreCase(INSUFFICIENT_FUNDS)) {

                        String status               = jsonRootObject.getString("status");

                        String json_element 		= jsonRootObject.getString("data");
                        // This branch needs data to be an object with code, message,
                        // shouldSaveContact and both point amounts. Any missing key throws
                        // JSONException, and the inner catch posts ERROR instead.
                        JSONObject data             = jsonRootObject.getJSONObject("data");
                        String code                 = data.getString("code");
                        String message              = data.getString("message");
                        boolean shouldSaveContact   = data.getBoolean("shouldSaveContact");
                        double cashback             = data.getDouble("cashbackAmountInPoints");
                        // The key is read exactly as spelled here, which differs from the setter
                        // name.
                        double surprisePoints       = data.getDouble("surpriceAmountInPoints");

                        ApiError apiError = new ApiError();
                                 apiError.setCode(code);
                                 apiError.setMessage(message);
                                 apiError.setCashbackAmountInPoints(cashback);
                                 apiError.setSurpriseAmountInPoints(surprisePoints);

                        // The reply's own status string is forwarded, so any status other than the
                        // two handled below reaches listeners through this event.
                        EventBus.getDefault().post(new ConfigRecord(status, apiError, paymentType, amount, productId, accountNumber, reference, shouldSaveContact));
                    }

                    else if (jsonRootObject.getString("status").equalsIgnoreCase(FAILURE)) {
                        // Reached for a FAILURE status. If status is missing, the getString on
                        // this branch's condition throws and the inner catch posts ERROR.
                        EventBus.getDefault().post(new ConfigRecord(FAILURE, null, paymentType));
                    }

                    else if (jsonRootObject.getString("status").equalsIgnoreCase(INSUFFICIENT_FUNDS)) {
                        // INSUFFICIENT_FUNDS carries no payment details, while FAILURE above keeps
                        // paymentType.
                        EventBus.getDefault().post(new ConfigRecord(INSUFFICIENT_FUNDS, null, null));
                    }

                    else {
                        JSONObject data = jsonRootObject.getJSONObject("data");
                        String code     = data.getString("code");
                        String message  = data.getString("message");

                        ApiError apiError = new ApiError();
                                 apiError.setCode(code);
                                 apiError.setMessage(message);

                        EventBus.getDefault().post(new ConfigRecord(ERROR, apiError, null));
                    }
                } //check for empty response and temporarily unavailable
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new ConfigRecord(ERROR, null, null));
            } //catching internal exception

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // This catch has to come before the general catch because SocketTimeoutException is an
            // Exception subclass. Timeouts get a distinct status string.
            EventBus.getDefault().post(new ConfigRecord("mcash_account_validation_timeout", null, null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ConfigRecord(ERROR, null, null));
        }
    }

    @Override
    protected RetryConstraint       shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // No RetryConstraint is given; onRun reports every caught Exception as an event.
        return null;
    }
}
