/*
 * Sends one card payment to the server and reports the outcome as an Article on the default
 * EventBus. onRun picks the plain or the 3-D Secure endpoint depending on whether a 3-D Secure id
 * was given. It builds a JSON payload whose fields are mostly encrypted one by one through
 * CryptoUtils, encrypts the whole payload again, PUTs it with the stored access token and decrypts
 * the reply. The reply becomes either a server status with an ApiError carrying code, message and
 * points, or a plain ERROR. The static counter, shared by all instances, lets only the newest job
 * do its work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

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

public class CardPaymentJob2 extends BaseJob {

    /**
     * Shared by every instance in the process: each constructor takes the next value, so the first
     * job gets 1 and the third gets 3, and at any moment only the latest job's number equals the
     * counter.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private static final String TAG = "CardPaymentJob2";

    /**
     * Sequence number fixed at construction and compared with the shared counter at the start of
     * onRun.
     */
    private final int jobNumber;
    private final String paymentType;
    private final String amount;
    private final String cardId;
    private final String productId;
    private final String accountOrMobileNumber;
    private final String promoCode;
    private final String sourceAccount;
    private final String userEnteredPassword;
    private final Boolean shouldSaveContact;
    private final String authorizationToken;
    private final String veResEnrolled;
    private final String sessionId;
    private final String threeDSecureId;
    /**
     * Sent as a string through String.valueOf, so 150.0 goes out as "150.0"; utilityType is
     * converted the same way.
     */
    private final double displayAmount;
    private final int utilityType;


    private int retryCount;

    /**
     * Fields keep the caller's plain values; encryption happens only inside onRun, so the Article
     * posted later can still carry the unencrypted productId, cardId and account number.
     */
    public CardPaymentJob2(String amount, String cardId,
                           String productId, String paymentType,
                           String accountOrMobileNumber, String promoCode,
                           String sourceAccount , String userEnteredPassword, String authorizationToken, String veResEnrolled,String sessionId,String threeDSecureId,Boolean shouldSaveContact ,double displayAmount,int utilityType) {
        this.jobNumber = instanceCounter.incrementAndGet();
        this.amount = amount;
        this.cardId = cardId;
        this.productId = productId;
        this.paymentType = paymentType;
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.promoCode = promoCode;
        this.sourceAccount = sourceAccount;
        this.userEnteredPassword = userEnteredPassword;
        this.authorizationToken = authorizationToken;
        this.veResEnrolled = veResEnrolled;
        this.sessionId = sessionId;
        this.threeDSecureId = threeDSecureId;
        this.shouldSaveContact = shouldSaveContact;
        this.displayAmount = displayAmount;
        this.utilityType = utilityType;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type is run
        if (instanceCounter.get() != 0 && jobNumber != instanceCounter.get())
            return;
        retryCount++;

        try {
            // A new client is built for each run with 120 second connect, write and read limits;
            // hitting any of them raises the SocketTimeoutException handled below.
            OkHttpClient httpClient =
                    new OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS)
                            .build();

            // Source of the access token for the Authorization header; if no token is stored, an
            // empty string is sent.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,Context.MODE_PRIVATE);

            MediaType MEDIA_TYPE_MARKDOWN
                    = MediaType.parse("text/plain; charset=utf-8");

            Log.d(TAG, "labelAmountCardOnlyCheck2: " + cardId);

            // Spaces are stripped before encryption, so "12 34 56" is sent as the encryption of
            // "123456"; the field itself keeps the spaces.
            String accountOrMobileNumber = this.accountOrMobileNumber.replace(" ","");

            // These locals shadow the fields with encrypted copies used in the payload, while the
            // event below reads this.cardId and the other fields to report plain values; amount,
            // paymentType and veResEnrolled are never encrypted field by field.
            String cardId = CryptoUtils.encrypt(this.cardId);
            String productId = CryptoUtils.encrypt(this.productId);
            String accountOrMobileNumber2 = CryptoUtils.encrypt(accountOrMobileNumber);
            String promoCode = CryptoUtils.encrypt(this.promoCode);
            String userEnteredPassword = CryptoUtils.encrypt(this.userEnteredPassword);
            String sessionId = CryptoUtils.encrypt(this.sessionId);
            String threeDSecureId = CryptoUtils.encrypt(this.threeDSecureId);

            String data;
            String url;

            // Without a 3-D Secure id the plain payment endpoint is used
            if(this.threeDSecureId.length() == 0) {

                // The branch test above reads the plain field, not the encrypted copy, so an empty
                // 3-D Secure id selects this endpoint.
                url = AppConstants.BASE_URL + AppConstants.MPG_TRANSACTION_PAY;
                // Unboxes the Boolean field, so a null shouldSaveContact throws here and ends in
                // the generic catch as ERROR.
                boolean initiatePayment = shouldSaveContact;

                JSONObject payload = new JSONObject();
                // Only this payload carries a requestId, generated from the application context
                // and sent as a string.
                payload.put("requestId", String.valueOf(CryptoUtils.generateRequestId(getApplicationContext())));
                payload.put("amount", amount);
                payload.put("cardId", cardId);
                payload.put("productId", productId);
                payload.put("paymentType", paymentType);
                payload.put("accountOrMobileNumber", accountOrMobileNumber2);
                payload.put("promoCode", promoCode);
                payload.put("userEnteredPassword", userEnteredPassword);
                payload.put("displayAmount", String.valueOf(displayAmount));
                payload.put("utilityType", String.valueOf(utilityType));
                data = payload.toString();


            }else{

                // The 3-D Secure payload adds the encrypted authorization token, session id and
                // 3-D Secure id plus veResEnrolled, and has no requestId.
                url = AppConstants.BASE_URL + AppConstants.MPG_TRANSACTION_PAY_3DS;
                String authorizationToken = CryptoUtils.encrypt(this.authorizationToken);
                JSONObject payload = new JSONObject();
                payload.put("amount", amount);
                payload.put("cardId", cardId);
                payload.put("productId", productId);
                payload.put("paymentType", paymentType);
                payload.put("accountOrMobileNumber", accountOrMobileNumber2);
                payload.put("promoCode", promoCode);
                payload.put("userEnteredPassword", userEnteredPassword);
                payload.put("authorizationToken", authorizationToken);
                payload.put("veResEnrolled", veResEnrolled);
                payload.put("sessionId", sessionId);
                payload.put("threeDSecureId", threeDSecureId);
                payload.put("displayAmount", String.valueOf(displayAmount));
                payload.put("utilityType", String.valueOf(utilityType));
                data = payload.toString();

            }

            Log.d(TAG, "MPG_TRANSACTION_PAY utilityType: " + utilityType);

            // The whole JSON text is encrypted a second time, so per-field values end up under two
            // layers; the result is sent as text/plain.
            data = CryptoUtils.encrypt(data);

            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_MARKDOWN,data);

            // Runs synchronously on the job's thread with a PUT and reads the full reply body into
            // a string before decryption.
            data = httpClient.newCall(new Request.Builder().addHeader(AppConstants.AUTHORIZATION,prefs.getString(AppConstants
                    .ACCESS_TOKEN, "")).put(requestBody).url(url).build()).execute().body().string();

            String result = CryptoUtils.decrypt(data);

            // A reply that decrypts to null is reported as ERROR with no detail.
            if (result == null) {

                EventBus.getDefault().post(new Article(AppConstants.ERROR,null));
                return;
            }


            // A reply containing the unavailable marker anywhere in its text is reported as ERROR
            // without being parsed.
            if(result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){

                EventBus.getDefault().post(new Article(AppConstants.ERROR,null));
                return;

            }

            JSONObject responseJson = new JSONObject(result);

            // With a status present, data must hold code, shouldSaveContact,
            // cashbackAmountInPoints and surpriceAmountInPoints; any missing key throws
            // JSONException and is reported as ERROR by the generic catch, while message is
            // optional and defaults to "" when absent or JSON null.
            if(responseJson.has("status")){

                String status = responseJson.getString("status");

                JSONObject jsonObject = responseJson.getJSONObject("data");
                String code = jsonObject.getString("code");
                String message = "";
                if(jsonObject.has("message") && !jsonObject.isNull("message"))
                    message =  jsonObject.getString("message");
                // This local holds the server's flag and shadows the field; the event gets both,
                // the server's value first and the caller's this.shouldSaveContact last.
                boolean shouldSaveContact = jsonObject.getBoolean("shouldSaveContact");
                double cashbackAmountInPoints = jsonObject.getDouble("cashbackAmountInPoints");
                double surpriceAmountInPoints = jsonObject.getDouble("surpriceAmountInPoints");
                ApiError apiError = new ApiError();
                apiError.setCode(code);
                apiError.setMessage(message);
                apiError.setCashbackAmountInPoints(cashbackAmountInPoints);
                apiError.setSurpriseAmountInPoints(surpriceAmountInPoints);

                // The status is passed exactly as the server sent it, together with the plain
                // values the job was built with.
                EventBus.getDefault().post(new Article(status ,
                        apiError,
                        amount,
                        this.productId,
                        paymentType,
                        this.cardId,
                        this.accountOrMobileNumber,
                        sourceAccount,shouldSaveContact,
                        this.shouldSaveContact));
                return;

            }


            // Without a status, data.code and data.message are both required, and the result is
            // always posted as ERROR with that ApiError.
            JSONObject jsonObject = responseJson.getJSONObject("data");
            String code = jsonObject.getString("code");
            String message =  jsonObject.getString("message");
            ApiError apiError = new ApiError();
            apiError.setCode(code);
            apiError.setMessage(message);


            EventBus.getDefault().post(new Article(AppConstants.ERROR ,
                    apiError));


        } catch (SocketTimeoutException s) {
            // Listed before the generic catch because SocketTimeoutException is itself an
            // Exception; a timeout posts its own tag instead of ERROR.
            s.printStackTrace();
            EventBus.getDefault().post(new Article("mcash_account_validation_timeout",null));
        }catch (Exception e) {
            // Catches every other failure, including network errors and malformed or incomplete
            // JSON, as a detail-free ERROR.
            e.printStackTrace();
            EventBus.getDefault().post(new Article(AppConstants.ERROR,null));
        }
    }

    /**
     * Posts nothing, so listeners get no event for a cancelled job.
     */
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * onRun catches every Exception itself, so only throwables outside Exception reach this hook.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
