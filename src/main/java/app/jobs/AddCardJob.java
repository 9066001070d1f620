/*
 * Sends card details to the server as a background queue job and reports the outcome on the
 * default EventBus as a CardResult. The constructor captures the raw card values. onRun encrypts
 * each sensitive value, builds a JSON body that is itself encrypted, and issues a blocking PUT
 * with the stored access token. The status field of the decrypted reply picks which CardResult is
 * posted, and an exception anywhere along the way becomes an ERROR result with zero cards. A
 * static counter shared by every instance lets a newer job turn older queued ones into no-ops.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.CardResult;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AddCardJob extends BaseJob {

    private static final String TAG = "AddCardJob";
    /**
     * Static, so one counter spans every AddCardJob in the process. Each constructor bumps it, and
     * onRun compares against its latest value to decide whether this job is still the newest.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * The counter value taken at construction, which is 1 for the first job created in the
     * process.
     */
    private final int instanceId;
    private final String cvv;
    private final String cardNumber;
    private final String expiryMonth;
    private final String expiryYear;
    private final String sessionId;
    private final String defaultStatus;
    /**
     * Filled from the constructor parameter zeroPaySixId and sent under the threeDsId key.
     */
    private final String threeDsId;
    private final String currencyCode;

    /**
     * Counts the runs that passed the newest-job check.
     */
    private int retryCount = 0;

    public AddCardJob(String cvv,
                      String cardNumber,
                      String expiryMonth,
                      String expiryYear,
                      String sessionId,
                      String defaultStatus,
                      String zeroPaySixId,
                      String currencyCode) {
        // incrementAndGet is atomic, so jobs built on different threads still get distinct ids.
        // For example, creating A and then B gives A id 1 and B id 2. When A later runs it sees 2,
        // returns, and posts no CardResult at all.
        this.instanceId = instanceCounter.incrementAndGet();
        this.cvv = cvv;
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.sessionId = sessionId;
        this.defaultStatus = defaultStatus;
        this.threeDsId = zeroPaySixId;
        this.currencyCode = currencyCode;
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
            // The device id and the access token both default to an empty string when absent, so
            // the request is still built and sent without them rather than failing here.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");
            // A new client is built on each run with 60-second connect, read and write limits. A
            // timeout throws and falls to the outer catch, which posts a plain ERROR because this
            // class has no separate timeout case.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            final String url = AppConstants.BASE_URL + AppConstants.MPG_FOREIGN_TRANSACTION_VOID_CARGILLS;
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            // These locals shadow the fields with their encrypted forms, so this.sessionId further
            // down still means the plain value. defaultStatus and currencyCode go into the JSON
            // unencrypted.
            String cvv = CryptoUtils.encrypt(this.cvv);
            String cardNumber = CryptoUtils.encrypt(this.cardNumber);
            String expiryMonth = CryptoUtils.encrypt(this.expiryMonth);
            String expiryYear = CryptoUtils.encrypt(this.expiryYear);
            String sessionId = CryptoUtils.encrypt(this.sessionId);
            String deviceId1 = CryptoUtils.encrypt(deviceId);
            String threeDSId = CryptoUtils.encrypt(this.threeDsId);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cvv", cvv);
            jsonObject.put("cardNumber", cardNumber);
            jsonObject.put("expiryMonth", expiryMonth);
            jsonObject.put("expiryYear", expiryYear);
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("deviceId", deviceId1);
            jsonObject.put("default_status", defaultStatus);
            jsonObject.put("threeDsId", threeDSId);
            jsonObject.put("currencyCode", currencyCode);

            // The whole JSON text is encrypted again and sent as text/plain, so the body is one
            // opaque string whose inner fields are also separately encrypted.
            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url)
                    .build();
            // execute blocks the job thread until a reply arrives or a limit expires. The HTTP
            // status code is not read; the outcome comes only from the decrypted body.
            Response response = httpClient.newCall(request).execute();
            String result = CryptoUtils.decrypt(response.body().string());
            if (result != null) {
                try {
                    JSONObject resultObject = new JSONObject(result);
                    // getString throws when "status" is absent, and the inner catch turns that
                    // into ERROR with zero cards.
                    String status = resultObject.getString("status");
                    int recordSize = 0;
                    // noOfCards is optional; without it, whichever result is posted below carries
                    // 0 cards.
                    if (resultObject.has("noOfCards")) {
                        recordSize = resultObject.getInt("noOfCards");
                    }
                    // Statuses are matched ignoring case, so a reply that differs from a constant
                    // only in letter case still matches. Only a SUCCESS result carries the session
                    // id, and it is taken from the unencrypted field.
                    if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new CardResult(AppConstants.SUCCESS, this.sessionId,
                                "", recordSize));
                    } else if (status.equalsIgnoreCase(AppConstants.FAILURE)) {
                        EventBus.getDefault().post(new CardResult(AppConstants.FAILURE, null, "", recordSize));
                    } else if (status.equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                        EventBus.getDefault().post(new CardResult("mobile_number_or_device_id_blacklisted",
                                null, "", recordSize));
                    } else if (status.equalsIgnoreCase(AppConstants.CARD_NUMBER_ALREDY_EXISTS)) {
                        EventBus.getDefault().post(new CardResult(
                                AppConstants.CARD_NUMBER_ALREDY_EXISTS, null, "", recordSize));
                    } else if (status.equalsIgnoreCase(AppConstants.CARD_USER_LIMIT_EXCEEDED)) {
                        EventBus.getDefault().post(new CardResult(
                                AppConstants.CARD_USER_LIMIT_EXCEEDED, null, "", recordSize));
                    } else if (status.equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                        EventBus.getDefault().post(new CardResult(
                                AppConstants.TEMPORARILY_UNAVAILABLE, null, "", recordSize));
                    } else {
                        // Any status not matched above becomes ERROR. It carries the server's
                        // "data" text as the error message when that key is present.
                        if (resultObject.has("data") && resultObject.getString("data") != null) {
                            String error = resultObject.getString("data");
                            EventBus.getDefault().post(new CardResult(
                                    AppConstants.ERROR, null, error, recordSize));
                        } else {
                            EventBus.getDefault().post(new CardResult(
                                    AppConstants.ERROR, null, "", recordSize));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new CardResult(AppConstants.ERROR, null, "", 0));
                }
            } else {
                // Handles decrypt yielding null, which is reported the same way as a parse
                // failure.
                EventBus.getDefault().post(new CardResult(AppConstants.ERROR, null, "", 0));
            }

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CardResult(AppConstants.ERROR, null, "", 0));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * onRun catches every Exception, so only a Throwable that is not an Exception, such as an
     * Error, can reach this method.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
