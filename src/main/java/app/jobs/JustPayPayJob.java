/*
 * Sends a JustPay payment as an HTTP PUT and reports the result as an Article event on the default
 * EventBus. onRun strips spaces from the account or mobile number and encrypts five fields one by
 * one. It then builds the JSON text by hand with a generated request id and encrypts that whole
 * text again for the body. A decrypted reply with a "status" key yields an Article carrying that
 * status, an ApiError filled from "data" and the caller's payment details, while the other
 * outcomes yield an Article with ERROR or a timeout status. Only the most recently constructed
 * JustPayPayJob sends a request, and older ones return at once.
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

public class JustPayPayJob extends BaseJob {
    private static final String TAG = "JustPayPayJob";
    /**
     * Stored as given. Only the copies used in the request are trimmed, escaped or encrypted, and
     * the Article event receives these original values.
     */
    private final String amount,accountId,productId,paymentType,accountOrMobileNumber,promoCode,contactName,userEnteredPassword,merchantId;
    private final double displayAmount;
    private final int utilityType;
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    private final int jobId = idCounter.incrementAndGet();
    private int attempts;


    public JustPayPayJob(String amount, String accountId, String productId, String paymentType, String accountOrMobileNumber, String promoCode,String contactName, String userEnteredPassword, String merchantId, double displayAmount,int utilityType) {

        this.amount = amount;
        this.accountId = accountId;
        this.productId = productId;
        this.paymentType = paymentType;
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.promoCode = promoCode;
        this.contactName = contactName;
        this.userEnteredPassword = userEnteredPassword;
        this.merchantId = merchantId;
        this.displayAmount = displayAmount;
        this.utilityType = utilityType;
    }

    @Override
    protected void onCancel(int it, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
    @Override
    public void onAdded() {

    }

    /**
     * Returns value as JSON string content without the surrounding quotes: quote adds the quotes
     * and escapes, and substring drops the first and last character. For example, a"b becomes
     * "a\"b" and then a\"b. A null value becomes the text null through String.valueOf.
     */
    private static String jsonEscape(String value) {
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind is run
        if (idCounter.get() != 0 && this.jobId != idCounter.get()) {
            // An older job posts nothing when it stops here.
            return;
        }

        attempts++;
        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sharedPrefs.getString(AppConstants.DEVICE_ID, "");
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            System.currentTimeMillis();
            // Spaces are removed before encryption, so "12 34" is encrypted as "1234", while the
            // posted Article still carries the untrimmed value.
            String trimmedAccountOrMobileNumber = accountOrMobileNumber.replace(" ", "");
            // Each of these five values is encrypted on its own, and the JSON that holds them is
            // encrypted again before sending.
            String encAccountId = CryptoUtils.encrypt(accountId);
            String encProductId = CryptoUtils.encrypt(productId);
            String encAccountMobileNumber = CryptoUtils.encrypt(trimmedAccountOrMobileNumber);
            String encPromoCode = CryptoUtils.encrypt(promoCode);
            String encPassword = CryptoUtils.encrypt(userEnteredPassword);

            System.currentTimeMillis();
            String url = AppConstants.BASE_URL + AppConstants.JUSTPAY_PAY;
            Log.d(TAG, "JUSTPAY_PAY url: " + url);

            // The JSON is built by string concatenation. Amount, merchantId and paymentType are
            // escaped as JSON string content. The encrypted fields are placed between quotes
            // just as they come from encrypt.
            String tmpParams =
                    "{\"requestId\":\"" +
                            CryptoUtils.generateRequestId(getApplicationContext()) +
                            "\",\"amount\":\"" +
                            jsonEscape(amount) +
                            "\",\"merchantId\":\"" +
                            jsonEscape(merchantId) +
                            "\",\"accountId\":\"" +
                            encAccountId +
                            "\", \"productId\":\"" +
                            encProductId +
                            "\", \"paymentType\":\"" +
                            jsonEscape(paymentType) +
                            "\", \"accountOrMobileNumber\":\"" +
                            encAccountMobileNumber +
                            "\", \"promoCode\":\"" +
                            encPromoCode +
                            "\",\"userEnteredPassword\":\"" +
                            encPassword +
                            "\",\"displayAmount\":\"" +
                            displayAmount +
                            "\",\"utilityType\":\"" +
                            utilityType +
                            "\"}";

            // The finished JSON text is encrypted as one string and sent as plain text. In it,
            // displayAmount is written by Double.toString, so 50 appears as "50.0", and
            // utilityType appears as a quoted number.
            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(tmpParams));

            // This endpoint is called with PUT, while the other jobs here use POST. The header
            // value is empty when no access token is stored.
            Request.Builder httpRequestBuilder = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url);
            // Blocks until the reply is read or a 120-second limit passes, and a timeout lands in
            // the SocketTimeoutException handler at the end of onRun.
            String encryptedResult = httpClient.newCall(httpRequestBuilder.build()).execute().body().string();

            String result = CryptoUtils.decrypt(encryptedResult);
            Log.d(TAG, " JUSTPAY_PAY encryptedResult: " + encryptedResult);
            Log.d(TAG, " JUSTPAY_PAY result: " + result);



            // Three cases post ERROR with a null ApiError: a null decrypted reply, a reply
            // containing the TEMPORARILY_UNAVAILABLE marker, and a parse or field failure caught
            // inside.
            if (result != null) {

                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject mainObject = new JSONObject(result);
                    // Any "status" value, success or not, takes this branch and is passed on
                    // unchanged. The "data" object must then hold all six fields read below, or
                    // one of the getters throws and the catch posts ERROR.
                    if (mainObject.has("status")) {
                        String status = mainObject.getString("status");
                        JSONObject dataObject = mainObject.getJSONObject("data");
                        String code = dataObject.getString("code");
                        String message = dataObject.getString("message");
                        boolean shoudSaveContact = dataObject.getBoolean("shouldSaveContact");
                        int responseCode = dataObject.getInt("responseCode");
                        double cashback = dataObject.getDouble("cashbackAmountInPoints");
                        double surpriseCashback = dataObject.getDouble("surpriceAmountInPoints");
                        ApiError apiError = new ApiError();
                        apiError.setCode(code);
                        apiError.setMessage(message);
                        apiError.setResponseCode(responseCode);
                        apiError.setCashbackAmountInPoints(cashback);
                        apiError.setSurpriseAmountInPoints(surpriseCashback);


                        // The event carries the plain constructor values rather than the encrypted
                        // or trimmed copies, and its last argument is false on this path.
                        EventBus.getDefault().post(new Article(status, apiError,amount,productId,paymentType,accountId,accountOrMobileNumber,contactName,shoudSaveContact,false));
                    } else {
                        // Without a "status" key, the reply still needs a "data" object with code,
                        // message and responseCode, and those details are posted under the ERROR
                        // status.
                        JSONObject dataObject = mainObject.getJSONObject("data");
                        String code = dataObject.getString("code");
                        String message = dataObject.getString("message");
                        int responseCode = dataObject.getInt("responseCode");
                        ApiError apiError = new ApiError();
                        apiError.setCode(code);
                        apiError.setMessage(message);
                        apiError.setResponseCode(responseCode);
                        EventBus.getDefault().post(new Article(AppConstants.ERROR, apiError));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
                }
            } else {
                // Reached when the decrypted reply contains the TEMPORARILY_UNAVAILABLE marker,
                // and it is reported as a plain ERROR.
                EventBus.getDefault().post(new Article(AppConstants.ERROR,null));
            }
        }else
            EventBus.getDefault().post(new Article(AppConstants.ERROR,null));
        }catch(SocketTimeoutException ste){
            ste.printStackTrace();
            // Timeouts get a status string separate from every other failure. This handler comes
            // before the Exception one because Java rejects a subclass catch placed after its
            // superclass.
            EventBus.getDefault().post(new Article("mcash_account_validation_timeout",null));
        }catch(Exception ex){
            ex.printStackTrace();
            EventBus.getDefault().post(new Article(AppConstants.ERROR,null));
        }

    }

}
