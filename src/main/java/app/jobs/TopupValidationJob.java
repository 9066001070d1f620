/*
 * Validates a top-up by sending the account, amount and password to the server in an encrypted PUT
 * and publishing the result as an Article event. Password, account id and account number are
 * encrypted one by one, and the whole JSON body is then encrypted again. A reply with a status key
 * becomes an ApiError plus the job's own transaction details. A reply without one becomes an ERROR
 * Article with code, message and response code. Timeouts post a distinct status string, and only
 * the newest instance sends.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.Article;
import app.model.ApiError;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class TopupValidationJob extends BaseJob {

    private static final String TAG = "TopupValidationJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * amount is sent as given; displayAmount is a separate double, formatted to two decimals for
     * the request.
     */
    private final String amount;
    private final String accountId;
    private final String accountNumber;
    private final double displayAmount;
    private final String password;
    private final int transactionId;
    private final int sequence;

    private final int jobId;
    private int attempts;

    /**
     * Parameter order differs from field order: sequence comes before transactionId, so two
     * swapped int arguments would still compile.
     */
    public TopupValidationJob(String accountNumber, String accountId, String amount, String password, double displayAmount, int sequence, int transactionId) {

        this.jobId = instanceCounter.incrementAndGet();
        this.accountNumber = accountNumber;
        this.accountId = accountId;
        this.amount = amount;
        this.password = password;
        this.displayAmount = displayAmount;
        this.transactionId = transactionId;
        this.sequence = sequence;
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does any work.
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            return;
        }

        attempts++;


        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.PUT_PB_TOPUP_USER;
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            JSONObject jsonObject;

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String strKey = prefs.getString(AppConstants.ACCESS_TOKEN, "");

            jsonObject = new JSONObject();
            // Formatted in English, so 12.5 becomes "12.50" with a dot whatever the app's
            // language.
            String strDisplayAmount = String.format(Locale.ENGLISH, "%.2f", this.displayAmount);
            jsonObject.put("displayAmount", strDisplayAmount);
            // Password, account id and account number are encrypted one by one, while amount and
            // displayAmount stay readable until the outer encryption.
            jsonObject.put("userEnteredPassword", CryptoUtils.encrypt(this.password));
            jsonObject.put("amount", this.amount);

            jsonObject.put("accountId", CryptoUtils.encrypt(this.accountId));
            // Spaces are removed after trimming, so " 12 34 " becomes "1234"; the event still
            // carries the unmodified accountNumber.
            jsonObject.put("accountOrMobileNumber", CryptoUtils.encrypt(this.accountNumber.trim().replace(" ", "")));
            String json = jsonObject.toString();

            // Second layer: the JSON text holding the already encrypted fields is encrypted as a
            // whole and sent as text/plain.
            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(json));
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, strKey)
                    .put(body)
                    .url(url)
                    .build();

            // Decrypted before the checks; a null result posts ERROR with an empty string, and the
            // marker posts ERROR with null.
            String strResponse = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            if (strResponse == null) {

                EventBus.getDefault().post(new Article(AppConstants.ERROR,""));
                return;
            }

            if (strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                EventBus.getDefault().post(new Article(AppConstants.ERROR,null));
                return;
            }

            try {

                JSONObject mainJsonObject = new JSONObject(strResponse);

                // The presence of "status" selects the full result, and its value, success or not,
                // is passed on as the event status.
                if (mainJsonObject.has("status")) {

                    String status = mainJsonObject.getString("status");
                    // This data object is read for every status; code, shouldSaveContact,
                    // responseCode and both point amounts are required, and a missing one throws
                    // into the catch.
                    JSONObject errorObj = mainJsonObject.getJSONObject("data");

                    String errorCode = errorObj.getString("code");
                    String errorMessage = "";

                    // message is optional here: if it is absent or JSON null it stays empty,
                    // whereas the branch below requires it.
                    if (errorObj.has("message") && !errorObj.isNull("message")) {
                        errorMessage = errorObj.getString("message");
                    }

                    boolean shouldSaveContact = errorObj.getBoolean("shouldSaveContact");
                    int responseCode = errorObj.getInt("responseCode");

                    double cashbackAmountInPoints = errorObj.getDouble("cashbackAmountInPoints");
                    double surpriceAmountInPoints = errorObj.getDouble("surpriceAmountInPoints");

                    ApiError error = new ApiError();
                    error.setCode(errorCode);
                    error.setMessage(errorMessage);
                    error.setResponseCode(responseCode);
                    error.setCashbackAmountInPoints(cashbackAmountInPoints);
                    error.setSurpriseAmountInPoints(surpriceAmountInPoints);

                    // sequence appears as a string in both the fifth and eighth positions,
                    // transactionId is converted the same way, and the last argument is always
                    // false.
                    EventBus.getDefault().post(new Article(status, error, amount, transactionId + "", sequence + "", accountId, accountNumber, sequence + "", shouldSaveContact, false));

                } else {

                    // Without a status key the reply still needs data with code, message and
                    // responseCode, and the event status is always ERROR.
                    JSONObject errorObj = mainJsonObject.getJSONObject("data");
                    String errorCode = errorObj.getString("code");
                    String errorMessage = errorObj.getString("message");
                    int responseCode = errorObj.getInt("responseCode");

                    ApiError error = new ApiError();
                    error.setCode(errorCode);
                    error.setMessage(errorMessage);
                    error.setResponseCode(responseCode);

                    EventBus.getDefault().post(new Article(AppConstants.ERROR, error));

                }

            } catch (Exception e) {
                e.printStackTrace();
                // Parse failures and missing keys post ERROR with a null payload.
                EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
            }
        } catch (SocketTimeoutException se) {
            // This catch must come before the one for Exception because SocketTimeoutException is
            // a subclass; a timeout posts this distinct status instead of ERROR.
            se.printStackTrace();
            EventBus.getDefault().post(new Article("mcash_account_validation_timeout", ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new Article(AppConstants.ERROR,""));
        }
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
}
