/*
 * Submits a payment for a product as a background queue job and reports the server's answer on the
 * default EventBus as a ConfigRecord. The constructor stores the payment inputs. onRun strips
 * spaces from the account or mobile number, encrypts the product id, that number, the promo code
 * and the password, hand-builds a JSON string with the remaining values in plain text, encrypts
 * the whole string, and POSTs it with the stored access token. A reply status other than failure
 * or insufficient funds yields a detailed record built from the reply's data object. Failure and
 * insufficient funds yield short records, and anything unreadable becomes ERROR. A static counter
 * lets only the newest instance run.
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
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class RefundedMoneyPayJob extends BaseJob {

    private static final String TAG = "RefundedMoneyPayJob";
    /**
     * Shared by all instances in the process and compared against this job's id at the top of
     * onRun.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    private final String amount;
    private final String productId;
    /**
     * Set from the payFrom parameter. It is not sent to the server and only travels back in the
     * detailed ConfigRecord.
     */
    private final String paymentSourceId;
    private final String paymentType;
    private final String accountOrMobileNumber;
    private final String promoCode;
    private final String userPassword;
    /**
     * Sent in its default Java text form inside quotes, so for example 1500.0 becomes "1500.0".
     */
    private final double displayAmount;
    private final int utilityType;
    private int retryCount = 0;

    public RefundedMoneyPayJob(String amount,
                               String productId,
                               String paymentType,
                               String accountOrMobileNumber,
                               String promoCode,
                               String payFrom,
                               String userEnteredPassword,
                               double displayAmount, int utilityType) {
        // For example, if jobs with ids 4 and 5 are constructed before either runs, only the job
        // with id 5 sends the payment. The other posts no ConfigRecord.
        this.instanceId = instanceCounter.incrementAndGet();
        this.amount = amount;
        this.productId = productId;
        this.paymentType = paymentType;
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.promoCode = promoCode;
        this.paymentSourceId = payFrom;
        this.userPassword = userEnteredPassword;
        this.displayAmount = displayAmount;
        this.utilityType = utilityType;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }
        retryCount += 1;
        try {
            // Built on each run. A hit on the 120-second connect, read or write limit surfaces as
            // SocketTimeoutException, which the first outer catch handles.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
            String url = AppConstants.BASE_URL
                    + AppConstants.POST_REFUNDED_MONEY_PAY;
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // Spaces are removed before encryption, so for example "12 34 56" becomes "123456".
            // The field keeps the original spacing, and that form is what the detailed event
            // reports.
            String accountOrMobileNumber = this.accountOrMobileNumber.replace(" ", "");
            // These locals shadow the fields with encrypted values, so the later uses of
            // this.productId and this.accountOrMobileNumber refer to the plain inputs.
            String productId = CryptoUtils.encrypt(this.productId);
            String accountNumber = CryptoUtils.encrypt(accountOrMobileNumber);
            String promoCode = CryptoUtils.encrypt(this.promoCode);
            String userPassword = CryptoUtils.encrypt(this.userPassword);
            // Every value is written as a JSON string, including utilityType (3 becomes "3").
            // amount, paymentType, displayAmount and utilityType are inserted as given, without
            // encryption.
            String requestJSON = "{\"amount\":\"" + amount
                    + "\", \"paymentType\":\"" + paymentType
                    + "\", \"productId\":\"" + productId
                    + "\", \"accountOrMobileNumber\":\"" + accountNumber
                    + "\", \"promoCode\":\"" + promoCode
                    + "\",\"userEnteredPassword\":\"" + userPassword
                    + "\",\"displayAmount\":\"" + displayAmount
                    + "\",\"utilityType\":\"" + utilityType
                    + "\"}";
            // The complete JSON text is encrypted again and sent as text/plain.
            RequestBody body1 = RequestBody.create(mediaType, CryptoUtils.encrypt(requestJSON));
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body1)
                    .url(url)
                    .build();
            Response response = httpClient.newCall(request).execute();
            final String result = CryptoUtils.decrypt(response.body().string());
            if (result == null) {
                EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR, null, null));
            } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR, null, null));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A response whose status is neither failure nor insufficient funds takes this
                    // branch and needs data with code, message, shouldSaveContact and both point
                    // amounts; if any is missing, the catch posts a generic error.
                    if (jsonObject.has("status")
                            && !jsonObject.getString("status").equalsIgnoreCase(AppConstants.FAILURE)
                            && !jsonObject.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                        String status = jsonObject.getString("status");
                        jsonObject.getString("data");
                        // "data" must be a JSON object here. getJSONObject throws for any other
                        // value type, and control then goes to the catch.
                        JSONObject data = jsonObject.getJSONObject("data");
                        String code = data.getString("code");
                        String message = data.getString("message");
                        // The shouldSaveContact flag becomes the last constructor argument of the
                        // record, held here under the name showTransactionSucess.
                        boolean showTransactionSucess = data.getBoolean("shouldSaveContact");
                        double cashbackAmountInPoints = data.getDouble("cashbackAmountInPoints");
                        // Key names must match the reply character for character. A missing or
                        // non-numeric value throws, and the catch then posts ERROR.
                        double surpriseAmountInPoints = data.getDouble("surpriceAmountInPoints");

                        ApiError apiError = new ApiError();
                        apiError.setCode(code);
                        apiError.setMessage(message);
                        apiError.setCashbackAmountInPoints(cashbackAmountInPoints);
                        apiError.setSurpriseAmountInPoints(surpriseAmountInPoints);

                        // The status is passed on as the server sent it, not replaced by a
                        // constant. The record also echoes paymentType, amount, the plain product
                        // id, the account number with its original spacing, and paymentSourceId.
                        EventBus.getDefault().post(new ConfigRecord(status, apiError, paymentType, amount, this.productId, this.accountOrMobileNumber, paymentSourceId, showTransactionSucess));

                    } else {
                        // This branch is reached for failure or insufficient-funds statuses, or an
                        // absent "status", in which case getString throws and the catch posts a
                        // generic error.
                        if (jsonObject.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) {
                            // Only the FAILURE record carries paymentType. The insufficient-funds
                            // record below carries neither the payment type nor any details.
                            EventBus.getDefault().post(new ConfigRecord(AppConstants.FAILURE, null, paymentType));

                        } else if (jsonObject.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                            EventBus.getDefault().post(new ConfigRecord(AppConstants.INSUFFICIENT_FUNDS, null, null));

                        } else {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String code = data.getString("code");
                            String message = data.getString("message");

                            ApiError apiError = new ApiError();
                            apiError.setCode(code);
                            apiError.setMessage(message);
                            EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR, apiError, null));

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR, null, null));
                }
            }

        } catch (SocketTimeoutException exception) {
            exception.printStackTrace();
            EventBus.getDefault().post(new ConfigRecord("mcash_account_validation_timeout", null, null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ConfigRecord(AppConstants.ERROR, null, null));
        }

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * onRun catches every Exception, so only a non-Exception Throwable, such as an Error, can
     * reach this method.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
