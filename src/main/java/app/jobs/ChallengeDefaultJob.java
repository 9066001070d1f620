/*
 * Sends a card challenge check to the server as a queued background job and turns the encrypted
 * reply into one ConnectionSettings event on the default EventBus. onRun reads the device id and
 * access token from the app's private SharedPreferences, posts an encrypted JSON body, decrypts
 * the reply, and picks the event from its status, error and data fields. Transport failures,
 * unreadable replies and unknown outcomes all end as an ERROR event, so subscribers hear back in
 * each path that gets past the instance guard. An invalid-token reply triggers one token refresh
 * and a re-run of onRun on the same instance.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ConnectionSettings;

/**
 * Holds only actualAmount and cardId from the caller, and reports the result through the event bus
 * rather than by returning a value.
 */
public class ChallengeDefaultJob extends BaseJob {
    private static final String TAG = "ChallengeDefaultJob";
    private String comment;
    private int attemptCount;
    /**
     * Shared by every instance of this class: each construction takes the next number, so the
     * newest job always holds the counter's current value.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Captured once at construction, so with three jobs built in turn (ids 1, 2, 3) only the job
     * with id 3 passes the guard in onRun.
     */
    private final int jobId = instanceCounter.incrementAndGet();
    /**
     * Only actualAmount and cardId are assigned in this class; the others keep their default null
     * and are passed as-is into the CHALLENGE_PAYMENT and PROCEED events.
     */
    private String amount, cardId, reference, mobileNumber, bankId, branchId, actualAmount;

    public ChallengeDefaultJob(String actualAmount, String cardId){
        this.actualAmount = actualAmount;
        this.cardId = cardId;
    }

    @Override
    public void onAdded() {

    }

    /**
     * Runs the request on the queue's thread and may call itself once after a token refresh, so
     * the instance guard and the attempt counter are checked again on that second pass.
     */
    @Override
    public void onRun() throws Throwable {
        //Skip if a newer instance of this job has been created since this one
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) return;
        // Counts passes through onRun on this instance: 1 on the first run, 2 on the re-run after
        // a refresh, which stops a second refresh.
        attemptCount = ++attemptCount;
        try {

            // The generated id is passed as the third ConnectionSettings argument on the
            // CHALLENGE_PAYMENT and PROCEED outcomes only.
            String url = String.valueOf(CryptoUtils.generateId());

            // A new client with 60-second connect, write and read timeouts is built on every pass;
            // a timeout surfaces as an exception handled by the outer catch.
            final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
            String requestUrl = AppConstants.BASE_URL + AppConstants.POST_CHALLENGE_DEFAULT_API;


            // Device id falls back to an empty string when it has never been stored, and the
            // request is still sent with that value.
            SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = mSharedPreferences.getString(AppConstants.DEVICE_ID, "");

            // Device id and card id are encrypted one by one here, then the whole JSON is
            // encrypted again before sending, so both are wrapped twice.
            String encDeviceId = CryptoUtils.encrypt(deviceId);
            String encryptCardId = CryptoUtils.encrypt(cardId);

            final okhttp3.MediaType MEDIA_TYPE = okhttp3.MediaType.parse("text/plain; charset=utf-8");
            final JSONObject requestObj = new JSONObject();
            requestObj.put("actualAmount", String.valueOf(actualAmount));
            requestObj.put("deviceId", String.valueOf(encDeviceId));
            requestObj.put("cardId", String.valueOf(encryptCardId));
            String json = requestObj.toString();
            // The body is the encrypted JSON string sent as plain text, not application/json.
            okhttp3.RequestBody body = okhttp3.RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(json));

            final okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, mSharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(requestUrl).build();

            // A network failure or a missing body throws here and reaches the outer catch, which
            // posts ERROR with an empty gateway URL.
            String result = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            // A null result from decrypt means the reply could not be turned into text, and it is
            // reported as ERROR.
            if(result != null){
                // Any reply containing the temporarily-unavailable marker is reported as ERROR
                // without parsing it as JSON.
                if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                    try{
                        final JSONObject respObj = new JSONObject(result);
                        if(respObj.has("status")){
                            final String status = respObj.getString("status");
                            // The gateway URL is taken only when the url key exists and is not
                            // JSON null; otherwise every event below carries an empty string.
                            final String paymentGatewayUrl = (respObj.has("url") && !respObj.isNull("url") && respObj.getString("url") != null) ? respObj.getString("url") : "";
                            if(!status.equalsIgnoreCase(AppConstants.SUCCESS)){
                                // An invalid-token error is checked before the status value, so it
                                // wins even when status is ERROR.
                                if(respObj.has("error") && respObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)){
                                    // Trace: first run attemptCount is 1, so the token is
                                    // refreshed and onRun repeats; if that pass sees an invalid
                                    // token again, attemptCount is 2 and ERROR is posted instead
                                    // of refreshing.
                                    if (attemptCount < 2) {
                                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                            onRun();
                                        else
                                            org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.INVALID_TOKEN, null, null, null, null, null, null, null, null, comment, paymentGatewayUrl));
                                    } else
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.ERROR, null, null, null, null, null, null, null, null, comment, paymentGatewayUrl));
                                } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {
                                    // With status ERROR and a non-empty data value, the event also
                                    // carries that data through setMode; an empty or missing data
                                    // value gives a plain ERROR event.
                                    if (respObj.has("data") && respObj.getString("data") != null) {
                                        final String data = respObj.getString("data");
                                        if (!data.equalsIgnoreCase("")) {
                                            ConnectionSettings appMode = new ConnectionSettings(AppConstants.ERROR, null, null, null, null, null, null, null, null, comment, paymentGatewayUrl);
                                            appMode.setMode(data);
                                            org.greenrobot.eventbus.EventBus.getDefault().post(appMode);
                                        } else
                                            org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.ERROR, null, null, null, null, null, null, null, null, comment, paymentGatewayUrl));
                                    } else
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.ERROR, null, null, null, null, null, null, null, null, comment, paymentGatewayUrl));
                                } else
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.ERROR, null, null, null, null, null, null, null, null, comment, paymentGatewayUrl));
                            } else {
                                // On success the data value selects the event: CHALLENGE_PAYMENT
                                // and PROCEED carry the amount, generated id and card id, while
                                // rejection, blacklist, failure and unknown values carry only the
                                // comment and gateway URL.
                                if(respObj.has("data")){
                                    final String data = respObj.getString("data");
                                    if(data.equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT))
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.CHALLENGE_PAYMENT, actualAmount, url, cardId, amount, branchId, bankId, mobileNumber, reference, comment, paymentGatewayUrl));
                                    else if(data.equalsIgnoreCase(AppConstants.PROCEED))
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.PROCEED, actualAmount, url, cardId, amount, branchId, bankId, mobileNumber, reference, comment, paymentGatewayUrl));
                                    else if(data.equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED))
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.PAYMENT_REQUEST_REJECTED, null, null, null, null, null, null, null, null, comment, paymentGatewayUrl));
                                    else if(data.equalsIgnoreCase("mobile_number_or_device_id_blacklisted"))
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings("mobile_number_or_device_id_blacklisted", null, null, null, null, null, null, null, null, comment, paymentGatewayUrl));
                                    else if(data.equalsIgnoreCase(AppConstants.FAILURE))
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.FAILURE, null, null, null, null, null, null, null, null, comment, paymentGatewayUrl));
                                    else
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.ERROR, null, null, null, null, null, null, null, null, comment, paymentGatewayUrl));
                                } else
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.ERROR, null, null, null, null, null, null, null, null, comment, ""));
                            }
                        } else
                            org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.ERROR, null, null, null, null, null, null, null, null, comment, ""));
                    } catch (Exception e) {
                        // Malformed JSON or a non-string value in a read key lands here and is
                        // reported as ERROR.
                        e.printStackTrace();
                        org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.ERROR, null, null, null, null, null, null, null, null, comment, ""));
                    }
                } else org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.ERROR, null, null, null, null, null, null, null, null, comment, ""));
            } else org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.ERROR, null, null, null, null, null, null, null, null, comment, ""));

        } catch (Exception ex) {
            // Catches failures outside the reply parsing, such as encryption, preference access or
            // the HTTP call itself.
            ex.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionSettings(AppConstants.ERROR, null, null, null, null, null, null, null, null, comment, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so this is reached only by throwables that are not
        // Exceptions.
        return null;
    }

}
