/*
 * Sends a create-account request for a bank account and maps whatever comes back to a CountedLabel
 * on the default EventBus. onRun first returns unless it belongs to the newest instance. It then
 * builds a JSON body whose string fields are each encrypted with CryptoUtils, encrypts the
 * serialised body again and POSTs it with the stored access token. The reply is decrypted and its
 * status chosen among success, different-device, error and failure labels. isReceiveMoney picks
 * the endpoint and decides whether displayName is sent; timeouts and other exceptions end in their
 * own labels.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.CountedLabel;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Posts an account-creation request for a bank account and reports every outcome, including
 * failures, as an event on EventBus.getDefault(); nothing is thrown back to the job queue.
 */
public class CreateAccountJob extends BaseJob {
    private static final String TAG = "CreateAccountJob";
    /**
     * Shared by all instances; each construction takes the next value, so after any construction
     * the counter holds the id of the newest instance.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);


    /**
     * Ids start at 1: with three jobs built, ids are 1, 2 and 3 and the counter reads 3, so only
     * the third gets past the check in onRun.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private final String jpUserId;
    private final String accountNumber;
    private final String bankCode;
    /**
     * Sent as a plain number, unlike the string fields, which are each encrypted.
     */
    private final int defaultStatus;
    private final String bankName;
    private final String displayName;
    private int attemptCount;
    /**
     * True selects the receive-money endpoint and adds the encrypted displayName to the body;
     * false selects the other endpoint and omits it.
     */
    private final boolean isReceiveMoney;


    public CreateAccountJob(String jpUserId,
                            String accountNumber,
                            String bankCode,
                            int defaultStatus,
                            String bankName,
                            boolean isReceiveMoney,
                            String displayName) {

        this.jpUserId = jpUserId;
        this.accountNumber = accountNumber;
        this.bankCode = bankCode;
        this.defaultStatus = defaultStatus;
        this.bankName = bankName;
        this.isReceiveMoney = isReceiveMoney;
        this.displayName = displayName;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // An older instance leaves here without posting any event, so nothing reports on its
            // request.
            return;
        }


        attemptCount += 1;

        try {
            // A new client with 60-second connect, write and read timeouts is built on each run;
            // running past one ends in the SocketTimeoutException handler below.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS).build();

            String base_url = AppConstants.BASE_URL;
            String url;
            if (!isReceiveMoney){
                url = base_url + AppConstants.POST_JUST_PAY_CREATE_ACCOUNT;
            } else {
                url = base_url + AppConstants.POST_RECEIVE_MONEY_CREATE_ACCOUNT;
            }

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            // An absent access token leaves an empty string as the Authorization header value.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            JSONObject jsonObject = new JSONObject();
            // Each identifying value is encrypted on its own here; the whole serialised object is
            // encrypted a second time when the request body is built.
            jsonObject.put("jpUserId", CryptoUtils.encrypt(jpUserId));
            jsonObject.put("accountNumber", CryptoUtils.encrypt(accountNumber));
            jsonObject.put("bankCode", CryptoUtils.encrypt(bankCode));
            jsonObject.put("defaultStatus", defaultStatus);

            if (isReceiveMoney){
                jsonObject.put("displayName", CryptoUtils.encrypt(displayName));
            }
            Log.d(TAG, "POST_JUST_PAY_CREATE_ACCOUNT url: " + url);

            RequestBody requestBody = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));
            // execute() blocks the job thread until the reply arrives or a timeout fires, and the
            // body is read whole into one string.
            String result = client.newCall(new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(url)
                    .build()
            ).execute().body().string();

            // The whole reply is encrypted, so it is decrypted before any check; a null result is
            // handled on the next test.
            result = CryptoUtils.decrypt(result);
            Log.d(TAG, "POST_JUST_PAY_CREATE_ACCOUNT result: " + result);

            // A null decrypt result or a reply containing TEMPORARILY_UNAVAILABLE posts ERROR and
            // returns before any JSON parsing.
            if (result == null || result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                EventBus.getDefault().post(new CountedLabel(AppConstants.ERROR,
                        "", 0));
                return;
            }

            JSONObject jObj = new JSONObject(result);
            if (jObj.has("status")) {
                String status = jObj.getString("status");

                if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // On success the data field is itself encrypted, so it is decrypted a second
                    // time and posted as the label text with count 0.
                    String createAccountResult = jObj.getString("data");
                    createAccountResult = CryptoUtils.decrypt(createAccountResult);
                    EventBus.getDefault().post(new CountedLabel(status,
                            createAccountResult, 0));
                } else if (status.equalsIgnoreCase("already_registered_from_different_device")){
                    // Here data is a JSON object, and its own status string becomes the label text
                    // posted under the outer status.
                    String message = jObj.getJSONObject("data").getString("status");
                    EventBus.getDefault().post(new CountedLabel(status,
                            message, 0));
                } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {
                    // An error reply with data supplies responseCode and message for the label;
                    // without data a plain FAILURE is posted.
                    if (jObj.has("data") && jObj.getString("data") != null) {
                        int responseCode = jObj.getInt("responseCode");
                        String message = jObj.getString("message");
                        EventBus.getDefault().post(new CountedLabel(status,
                                message, responseCode));
                    } else {
                        EventBus.getDefault().post(new CountedLabel(AppConstants.FAILURE,
                                "", 0));
                    }
                } else {
                    // Other statuses post a FAILURE CountedLabel, like the other outcomes.
                    EventBus.getDefault().post(new CountedLabel(AppConstants.FAILURE,
                            "", 0));
                }
            } else {
                String status = jObj.getString("status");
                if (status.equalsIgnoreCase(AppConstants.FAILURE)){
                    EventBus.getDefault().post(new CountedLabel(AppConstants.FAILURE,
                            "", 0));
                } else if (status.equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)){
                    EventBus.getDefault().post(new CountedLabel(AppConstants.INSUFFICIENT_FUNDS,
                            "", 0));
                } else {
                    EventBus.getDefault().post(new CountedLabel(AppConstants.ERROR,
                            "", 0));
                }


            }



        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            // Timeouts get their own status string, so subscribers can tell them apart from the
            // ERROR posted for every other exception.
            EventBus.getDefault().post(new CountedLabel("mcash_account_validation_timeout", "", 0));

        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception, including a JSON parse error from a malformed reply, posts
            // ERROR with empty text and count 0.
            EventBus.getDefault().post(new CountedLabel(AppConstants.ERROR,
                    "", 0));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returns null for every throwable; onRun turns each Exception into an event instead of
        // throwing it.
        return null;
    }
}
