/*
 * Submits an eZ Cash payment as a PUT request from a queued background job and publishes the
 * outcome as a ParsedMessage on the default EventBus. onRun skips its work when a newer
 * EzCashPayJob has been constructed. Otherwise it encrypts several payload values one by one,
 * encrypts the whole JSON again, sends it with the stored access token and decrypts the reply. A
 * reply with a status field is turned into a ParsedMessage that carries the server's code and
 * message along with the caller's original, unencrypted values; a reply without one becomes an
 * ERROR message. Unlike the sibling jobs, this one has no token-refresh path.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ParsedMessage;
import app.model.ApiError;
import com.birbit.android.jobqueue.RetryConstraint;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class EzCashPayJob extends BaseJob {

    private static final String TAG = "EzCashPayJob";

    /**
     * Assigned from the class-wide counter at construction; onRun proceeds only while it still
     * equals the counter's current value.
     */
    private final int instanceId;
    /**
     * Static and only incremented, so constructing a new payment job makes any older, not yet run
     * one return without posting.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private int attempts;
    /**
     * Sent as a number under displayAmount, while amount is sent as the caller's string.
     */
    private final double displayAmount;

    /**
     * These are kept in plain form. The payload encrypts some of them, but the event posted after
     * a status reply carries these original values back to subscribers.
     */
    private final String amount;
    private final String productId;
    private final String paymentType;
    private final String userPassword;
    private final String accountOrMobileNumber;
    private final String promoCode;
    private final String ezCashNumber;
    /**
     * Not placed in the request; it is only passed through into the ParsedMessage after a status
     * reply.
     */
    private final String contactNumber;

    public EzCashPayJob(String amount, String productId, String paymentType, String accountOrMobileNumber, String promoCode, String contactNumber, String userPassword, double displayAmount, String ezCashNumber) {
        instanceId = instanceCounter.incrementAndGet();
        this.amount = amount;
        this.productId = productId;
        this.paymentType = paymentType;
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.promoCode = promoCode;
        this.contactNumber = contactNumber;
        this.userPassword = userPassword;
        this.displayAmount = displayAmount;
        this.ezCashNumber = ezCashNumber;
    }

    @Override
    public void onAdded() {
        // Job has been added to your queue
    }

    @Override
    public void onRun() throws Throwable {
        // your background work happens here
        // don't worry about creating a new thread for running your job
        // job manager already handles background threads

        // Only the most recently created job of this kind does the work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;

        attempts++;

        try {
            // Per-run client with 60-second connect, write and read timeouts, half of the
            // marketplace jobs' limit.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = sharedPrefs.getString(AppConstants.DEVICE_ID, "");

            MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

            // The payment endpoint is built from the shared base URL plus the eZ Cash path
            // constant.
            String url = AppConstants.BASE_URL +
                    AppConstants.POST_EZCASH_PAY;


            JSONObject jsonData = new JSONObject();

            // amount, paymentType and displayAmount go in unencrypted inside the object and are
            // covered only by the outer encryption.
            jsonData.put("amount", amount);
            // The account number, product id, promo code, password and eZ Cash number are each
            // encrypted before being put in the JSON. The body below then encrypts the whole
            // object again, so these fields are encrypted twice on the wire.
            jsonData.put("accountOrMobileNumber", CryptoUtils.encrypt(accountOrMobileNumber));
            jsonData.put("paymentType", paymentType);
            jsonData.put("productId", CryptoUtils.encrypt(productId));
            jsonData.put("promoCode", CryptoUtils.encrypt(promoCode));
            jsonData.put("userEnteredPassword", CryptoUtils.encrypt(userPassword));
            jsonData.put("displayAmount", displayAmount);
            jsonData.put("ezCashNumber", CryptoUtils.encrypt(ezCashNumber));


            RequestBody body = RequestBody.create(TEXT, CryptoUtils.encrypt(jsonData.toString()));


            // Sent with PUT, unlike the POST used by the marketplace and classified jobs.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url)
                    .build();

            // Blocking read of the whole reply on the job thread, followed by decryption, without
            // checking the HTTP status.
            String responseString = client.newCall(request).execute().body().string();
            responseString = CryptoUtils.decrypt(responseString);

            // Only null is rejected here. An empty decrypted string passes this test and the next
            // one, and then fails in the JSONObject constructor, which the generic catch reports
            // as ERROR.
            if (responseString == null) {
                EventBus.getDefault().post(new ParsedMessage(AppConstants.ERROR, null));
                return;
            }

            if (responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ParsedMessage(AppConstants.ERROR, null));
                return;
            }

            // The reply must be a JSON object; anything else throws and is reported as ERROR.
            JSONObject mainObj = new JSONObject(responseString);

            // When a status is present, the data object must hold code, message and
            // shouldSaveContact. If any of them is missing, the get calls throw and the outcome
            // becomes a plain ERROR with no ApiError.
            if (mainObj.has("status")) {

                // The server's status string is forwarded as it is, not mapped onto the app's own
                // status constants.
                String status = mainObj.getString("status");
                JSONObject dataObj = mainObj.getJSONObject("data");


                String code = dataObj.getString("code");
                String message = dataObj.getString("message");
                boolean shouldSaveContact = dataObj.getBoolean("shouldSaveContact");

                // reference is optional and stays "" when absent.
                String reference = "";
                if (dataObj.has("reference")) {
                    reference = dataObj.getString("reference");
                }

                ApiError messageType = new ApiError();
                messageType.setCode(code);
                messageType.setMessage(message);

                // The fourth argument is always an empty string. contactNumber travels only in
                // this event, alongside shouldSaveContact, and is never sent to the server.
                EventBus.getDefault().post(new ParsedMessage(status, messageType, amount, productId, paymentType, "", accountOrMobileNumber, contactNumber, shouldSaveContact, reference));

            } else {

                // With no status key, the data object with code and message is still required, and
                // the result is always ERROR.
                JSONObject dataObj = mainObj.getJSONObject("data");

                String code = dataObj.getString("code");
                String message = dataObj.getString("message");


                ApiError messageType = new ApiError();
                messageType.setCode(code);
                messageType.setMessage(message);
                EventBus.getDefault().post(new ParsedMessage(AppConstants.ERROR, messageType));

            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A timeout is distinguished from other failures by this separate status string and
            // carries no ApiError.
            EventBus.getDefault().post(new ParsedMessage("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            // Every other exception is turned into a plain ERROR event and is not rethrown, so
            // onRun completes normally.
            EventBus.getDefault().post(new ParsedMessage(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Job has exceeded retry attempts or shouldReRunOnThrowable() has decided
        // to cancel this job.
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // An error occurred in onRun()
        // Return value determines whether this job should retry or cancel. You can further
        // specify a backoff strategy or change the job's priority. You can also apply the
        // delay to the whole group to preserve jobs' running order.
        return null;
    }
}
