/*
 * Sends a card challenge request and turns the server's reply into one ConnectionSettings event on
 * EventBus. onRun reads the device id and access token from shared preferences, encrypts the
 * device and card ids, and posts them with the amount and mobile number as JSON. It then maps the
 * reply's status, error and data fields to an event status. Only the most recently constructed
 * ChallengeJob does any work; an older instance returns at once. On an INVALID_TOKEN reply the job
 * asks for a token refresh, and if the refresh succeeds it calls onRun again, at most once.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ConnectionSettings;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

public class ChallengeJob extends BaseJob {

    private static final String TAG                  = "ChallengeJob";
    /**
     * Only amount, cardId and mobileNumber go into the request, but all eight values are copied
     * into the event on a CHALLENGE_PAYMENT or PROCEED reply, and channel goes into every event.
     */
    private final String amount, cardId, secondaryAmount, reference, mobileNumber, extraData, tag, channel;
    /**
     * Counts onRun calls on this instance, including the call onRun makes to itself after a token
     * refresh, and decides whether another refresh may be tried.
     */
    private              int  attempts;

    /**
     * Shared by every ChallengeJob, and each constructor takes the next value, so it holds the
     * serial of the newest instance.
     */
    private	static final AtomicInteger  counter = new AtomicInteger(0);
    private final        int            serial = counter.incrementAndGet();

    public ChallengeJob(String amount,
                        String cardId,
                        String secondaryAmount,
                        String reference,
                        String mobileNumber,
                        String extraData,
                        String tag,
                        String channel) {

        this.amount          = amount;
        this.cardId          = cardId;
        this.secondaryAmount = secondaryAmount;
        this.reference       = reference;
        this.mobileNumber    = mobileNumber;
        this.extraData       = extraData;
        this.tag             = tag;
        this.channel         = channel;

    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int retryCount, Throwable throwable) {

    }


    @Override
    public void onRun() throws Throwable {
        // Once any instance exists, counter is at least 1, so the check comes down to serial
        // equality. Example: jobs with serials 1, 2 and 3 exist; job 2 sees counter 3 and returns
        // without a request or an event.
        if (counter.get() != 0 && serial != counter.get()) {
            return;
        }
        // Counted before the request, so the recursive onRun after a refresh sees 2 and cannot
        // refresh again.
        attempts++;

        try {
           // Not sent to the server; it only travels as the third argument of the
           // CHALLENGE_PAYMENT and PROCEED events.
           int dasId      = CryptoUtils.generateId();
            String dasString = String.valueOf(dasId);

            // A new client with 60-second connect, read and write timeouts is built on each run; a
            // timeout throws, and the outer catch posts ERROR.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = BASE_URL + POST_CHALLENGE_API;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = sharedPreferences.getString(DEVICE_ID, "");

            String deviceIdEnc = CryptoUtils.encrypt(deviceId);
            String cardIdEnc   = CryptoUtils.encrypt(cardId);

            MediaType MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
            //Building the json body for the request
            JSONObject jsonBody = new JSONObject();
            // String.valueOf turns a null amount or mobileNumber into the text "null" rather than
            // leaving the key out.
            jsonBody.put("actualAmount", String.valueOf(amount));
            jsonBody.put("deviceId", String.valueOf(deviceIdEnc));
            jsonBody.put("cardId", String.valueOf(cardIdEnc));
            jsonBody.put("accountOrMobileNumber", String.valueOf(mobileNumber));
            RequestBody requestBody = RequestBody.create(MEDIA_TYPE, jsonBody.toString());

            //Getting Access Token from Shared Preferences
            String accessToken  = sharedPreferences.getString(ACCESS_TOKEN, "");

            // The stored access token is the whole Authorization header value; no scheme prefix is
            // added here.
            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, accessToken)
                    .post(requestBody)
                    .url(url)
                    .build();

            // The body is used as plain text and is not decrypted.
            String responseWithTemporaryPassword = httpClient.newCall(request).execute().body().string();
            String responseString = responseWithTemporaryPassword;

            if (responseString == null) {
                EventBus.getDefault().post(new ConnectionSettings(ERROR, null, null,
                        null, null, null, null,
                        null, null, channel, ""));
            } else {
                // A reply that contains the TEMPORARILY_UNAVAILABLE text anywhere is reported as
                // ERROR before any JSON parsing.
                if (responseString.contains(TEMPORARILY_UNAVAILABLE))
                    EventBus.getDefault().post(new ConnectionSettings(ERROR, null, null,
                            null, null, null, null,
                            null, null, channel, ""));
                else {
                        try {
                            // If the JSON is malformed, or a getString below asks for a missing
                            // key, the inner catch posts ERROR.
                            JSONObject jsonRootObject = new JSONObject(responseString);     //Converting the response in JSON

                            if (jsonRootObject.has("status")) {
                                String status = jsonRootObject.getString("status");
                                String redirectUrl = "";
                                // redirectUrl stays empty unless the reply has a url key. It is
                                // passed as the last event argument on the parsed paths that read
                                // it.
                                if(jsonRootObject.has("url") && jsonRootObject.getString("url") != null )
                                    redirectUrl = jsonRootObject.getString("url");
                                if (!status.equalsIgnoreCase(SUCCESS)) {

                                    // The INVALID_TOKEN error is checked before the status value,
                                    // so it takes precedence over an ERROR status.
                                    if (jsonRootObject.has("error") && jsonRootObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                                        // Example: on the first run attempts is 1, so a refresh is
                                        // tried and onRun runs again. If that run also gets
                                        // INVALID_TOKEN, attempts is 2 and ERROR is posted.
                                        if (attempts < 2) {
                                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                                // Returning here keeps this run from posting
                                                // anything, so the recursive run posts the single
                                                // event.
                                                onRun();
                                                return;
                                            } else
                                                EventBus.getDefault().post(new ConnectionSettings(INVALID_TOKEN, null, null,
                                                        null, null, null, null,
                                                        null, null, channel, redirectUrl));
                                        } else
                                            EventBus.getDefault().post(new ConnectionSettings(ERROR, null, null,
                                                    null, null, null, null,
                                                    null, null, channel, redirectUrl));

                                    }
                                    else if(status.equalsIgnoreCase(ERROR)){

                                        // A non-empty data string is attached through setMode to
                                        // the ERROR event. Empty or absent data falls through to
                                        // the plain ERROR event below.
                                        if(jsonRootObject.has("data") && jsonRootObject.getString("data") != null){
                                            String data = jsonRootObject.getString("data");
                                            if(!data.equalsIgnoreCase("")){
                                                ConnectionSettings builder = new ConnectionSettings(ERROR, null, null,
                                                        null, null, null, null,
                                                        null, null, channel, redirectUrl);
                                                                    builder.setMode(data);
                                                EventBus.getDefault().post(builder);
                                                // Returning here avoids posting the plain ERROR
                                                // event as well.
                                                return;
                                            }
                                        }
                                        EventBus.getDefault().post(new ConnectionSettings(ERROR, null, null,
                                                null, null, null, null,
                                                null, null, channel, redirectUrl));
                                    }
                                    else
                                        EventBus.getDefault().post(new ConnectionSettings(ERROR, null, null,
                                                null, null, null, null,
                                                null, null, channel, redirectUrl));

                                } else { //Status is 'success'
                                    // On success the data field names the outcome. Matching
                                    // ignores case, and an unrecognised value is posted as ERROR.
                                    if (jsonRootObject.has("data")) {
                                        String data = jsonRootObject.getString("data");
                                        if(data.equalsIgnoreCase(CHALLENGE_PAYMENT)) {
                                            // Only CHALLENGE_PAYMENT and PROCEED carry the job's
                                            // values and dasString onward; the other outcomes
                                            // carry only channel and redirectUrl.
                                            EventBus.getDefault().post(new ConnectionSettings(CHALLENGE_PAYMENT, amount,  dasString, cardId,
                                                    secondaryAmount, reference, mobileNumber, extraData, tag, channel, redirectUrl));
                                        }
                                        else if(data.equalsIgnoreCase(PROCEED)){
                                            EventBus.getDefault().post(new ConnectionSettings(PROCEED, amount,  dasString, cardId,
                                                    secondaryAmount, reference, mobileNumber, extraData, tag, channel, redirectUrl));
                                        }
                                        else if(data.equalsIgnoreCase(PAYMENT_REQUEST_REJECTED)){
                                            EventBus.getDefault().post(new ConnectionSettings(PAYMENT_REQUEST_REJECTED, null, null,
                                                    null, null, null, null,
                                                    null, null, channel, redirectUrl));
                                        }else if(data.equalsIgnoreCase("mobile_number_or_device_id_blacklisted")){
                                            EventBus.getDefault().post(new ConnectionSettings("mobile_number_or_device_id_blacklisted", null, null,
                                                    null, null, null, null,
                                                    null, null, channel, redirectUrl));
                                        } else if (data.equalsIgnoreCase(FAILURE)) {
                                            EventBus.getDefault().post(new ConnectionSettings(FAILURE, null, null,
                                                    null, null, null, null,
                                                    null, null, channel, redirectUrl));
                                        } else
                                            EventBus.getDefault().post(new ConnectionSettings(ERROR, null, null,
                                                    null, null, null, null,
                                                    null, null, channel, redirectUrl));
                                    }
                                    else
                                        EventBus.getDefault().post(new ConnectionSettings(ERROR, null, null,
                                                null, null, null, null,
                                                null, null, channel, ""));
                                }
                            } else
                                EventBus.getDefault().post(new ConnectionSettings(ERROR, null, null,
                                        null, null, null, null,
                                        null, null, channel, ""));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            // A parsing failure is reported with an empty redirect url, even if a
                            // url was already read.
                            EventBus.getDefault().post(new ConnectionSettings(ERROR, null, null,
                                    null, null, null, null,
                                    null, null, channel, ""));

                        }
                    }


            }

        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures in preferences, encryption and the network before parsing. They are
            // reported as events and not rethrown, so onRun returns normally for any Exception.
            EventBus.getDefault().post(new ConnectionSettings(ERROR, null, null,
                    null, null, null, null,
                    null, null, channel, ""));
        }
    }

    @Override
    protected RetryConstraint       shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // No RetryConstraint is given; onRun catches Exception itself and reports the failure as
        // an event.
        return null;
    }
}
