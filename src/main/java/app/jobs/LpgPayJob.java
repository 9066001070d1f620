/*
 * Sends an LPG payment by POST and reports the outcome as a ConfigRecord event on the default
 * EventBus. onRun strips spaces from both mobile numbers and encrypts the product id, account
 * mobile number, promo code and password one by one. It then builds the JSON text by concatenation
 * and encrypts the whole text for the body. The decrypted reply is sorted by its "status" value
 * into a detailed result, FAILURE, INSUFFICIENT_FUNDS or ERROR, and timeouts get their own status.
 * Only the most recently constructed LpgPayJob sends a request.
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
import app.events.ConfigRecord;
import app.model.ApiError;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class LpgPayJob extends BaseJob {
    private static final String TAG = "LpgPayJob";
    /**
     * Kept exactly as the caller passed them. The ConfigRecord event carries the untrimmed
     * mobileNumber, while the request uses trimmed or encrypted copies.
     */
    private final String amount,productId,paymentType,mobileNumber,promoCode,contactName,userEnteredPassword,policyHolderMobileNumber;
    private final double displayAmount;
    private final int utilityType;

    /**
     * There is one counter for this class, so creating a new LpgPayJob makes any older one that
     * has not yet run return without posting.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    private final int jobId = idCounter.incrementAndGet();
    private int attempts;


    public LpgPayJob(String amount, String productId, String paymentType, String mobileNumber, String promoCode,String contactName, String userEnteredPassword, double displayAmount,int utilityType, String policyHolderMobileNumber) {

        this.amount = amount;
        this.productId = productId;
        this.paymentType = paymentType;
        this.mobileNumber = mobileNumber;
        this.promoCode = promoCode;
        this.contactName = contactName;
        this.userEnteredPassword = userEnteredPassword;
        this.displayAmount = displayAmount;
        this.utilityType = utilityType;
        this.policyHolderMobileNumber = policyHolderMobileNumber;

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

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind is run
        if (idCounter.get() != 0 && this.jobId != idCounter.get()) {
            // An older job posts nothing here, so its subscriber only hears from the newest job.
            return;
        }

        attempts++;
        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();
            String url = AppConstants.BASE_URL + AppConstants.LPG_PAY;
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // Spaces are removed before encryption, so "12 34" is sent encrypted as "1234". A null
            // number throws here, and the outer catch posts ERROR.
            String mobileNumber1 = this.mobileNumber.replace(" ", "");

            String encProductId = CryptoUtils.encrypt(productId);
            String encAccountMobileNumber = CryptoUtils.encrypt(mobileNumber1);
            String encPromoCode = CryptoUtils.encrypt(this.promoCode);
            String encPassword = CryptoUtils.encrypt(this.userEnteredPassword);
            // This local copy, with its spaces removed, shadows the field and goes into the JSON
            // as plain text inside the encrypted body. A null value throws here, just as for
            // mobileNumber.
            String policyHolderMobileNumber = this.policyHolderMobileNumber.replace(" ", "");

            // amount, paymentType and the policy holder number go in as raw text between quotes.
            // displayAmount is written through Double.toString, so 120.5 appears as "120.5", and
            // utilityType appears as a quoted number.
            String tmpParams =
                    "{\"amount\":\"" +
                            amount +
                            "\", \"paymentType\":\"" +
                            this.paymentType +
                            "\", \"productId\":\"" +
                            encProductId +
                            "\", \"accountOrMobileNumber\":\"" +
                            encAccountMobileNumber +
                            "\", \"promoCode\":\"" +
                            encPromoCode +
                            "\",\"userEnteredPassword\":\"" +
                            encPassword +
                            "\",\"displayAmount\":\"" +
                            displayAmount +
                            "\",\"utilityType\":\"" +
                            this.utilityType +
                            "\",\"policyHolderMobileNumber\":\"" +
                            policyHolderMobileNumber +
                            "\"}";

            // The whole JSON text, which already holds four individually encrypted values, is
            // encrypted again and sent as plain text.
            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(tmpParams));

            Request.Builder httpRequestBuilder = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url);

            // Sends the request, reads the whole body and decrypts it in one chain. A null body or
            // a 120-second timeout throws and reaches the handlers at the end of onRun.
            String result = CryptoUtils.decrypt(httpClient.newCall(httpRequestBuilder.build()).execute().body().string());
            // A null decrypted reply, or one containing the TEMPORARILY_UNAVAILABLE marker, posts
            // ERROR with null details.
            if (result != null) {

                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject mainObject = new JSONObject(result);
                    // Any response with a "status" key takes this branch unless its value is
                    // failure or insufficient funds. That
                    // key must be a data object with code, message, shouldSaveContact and both
                    // point fields, or the catch posts ERROR.
                    if (mainObject.has("status")
                            && !mainObject.getString("status").equalsIgnoreCase(AppConstants.FAILURE)
                            && !mainObject.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                        String status = mainObject.getString("status");
                        mainObject.getString("data");
                        JSONObject dataObject = mainObject.getJSONObject("data");
                        String code = dataObject.getString("code");
                        String message = dataObject.getString("message");
                        boolean shoudSaveContact = dataObject.getBoolean("shouldSaveContact");
                        double cashback = dataObject.getDouble("cashbackAmountInPoints");
                        double surpriseCashback = dataObject.getDouble("surpriceAmountInPoints");
                        ApiError apiError = new ApiError();
                        apiError.setCode(code);
                        apiError.setMessage(message);
                        apiError.setCashbackAmountInPoints(cashback);
                        apiError.setSurpriseAmountInPoints(surpriseCashback);


                        // The status is forwarded exactly as the server sent it, together with the
                        // cashback points and the shouldSaveContact flag. Unlike JustPayPayJob,
                        // this path does not read or set responseCode.
                        EventBus.getDefault().post(new ConfigRecord(status, apiError,paymentType,amount,productId,mobileNumber,contactName,shoudSaveContact));
                    } else if(mainObject.getString("status").equalsIgnoreCase(AppConstants.FAILURE)){

                        // FAILURE carries the payment type but no ApiError, and INSUFFICIENT_FUNDS
                        // below carries neither.
                        EventBus.getDefault().post(new ConfigRecord(AppConstants.FAILURE,null,paymentType));
                    }else if(mainObject.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                        EventBus.getDefault().post(new ConfigRecord(AppConstants.INSUFFICIENT_FUNDS, null, null));
                    }else {
                            JSONObject dataObject = mainObject.getJSONObject("data");
                            String code = dataObject.getString("code");
                            String message = dataObject.getString("message");
                            ApiError apiError = new ApiError();
                            apiError.setCode(code);
                            apiError.setMessage(message);
                        EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR, apiError,null));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Also reached when the reply has no "status" key, because the FAILURE and
                    // INSUFFICIENT_FUNDS checks call getString("status"), which throws when the
                    // key is missing.
                    EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR, null,null));
                }
            } else {
                EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR,null,null));
            }
        }else
            EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR,null,null));
        }catch(SocketTimeoutException ste){
            // This handler must precede the general Exception catch, as Java requires for a
            // subclass, and it posts the timeout status with no details.
            ste.printStackTrace();
            EventBus.getDefault().post(new ConfigRecord("mcash_account_validation_timeout",null,null));
        }catch(Exception ex){
            ex.printStackTrace();
            EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR,null,null));
        }

    }

}
