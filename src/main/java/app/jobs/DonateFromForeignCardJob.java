/*
 * Sends one donation paid from a foreign card to a charity and reports the outcome on the EventBus
 * instead of returning it. onRun gathers the constructor values, the stored device id and the
 * access token from the app's shared preferences, and encrypts the whole JSON request as a single
 * string before posting it. It then decrypts the reply and maps it to a Pair2 carrying SUCCESS or
 * ERROR, plus an optional server message. Every Exception raised along the way is caught and
 * turned into an ERROR event, so subscribers get one result for each run that passes the
 * latest-instance check.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.Pair2;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class DonateFromForeignCardJob extends BaseJob {
    private static final String TAG = "DonateFromForeignCardJob";
    /**
     * Shared by all instances of this class; each constructor call increments it, so once any job
     * has been built it holds the id of the newest one and is never zero again.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Assigned at construction, so ids rise in creation order: the first job gets 1, the second 2,
     * and so on.
     */
    private final int jobId = instanceCounter.incrementAndGet();
    private final String password;
    private final double amount;
    private final String reference;
    private final String charityId;
    private final String cardId;
    private final String orderId;
    private final String threeDsValue;
    private int retryCount ;


    /**
     * Only stores the values; nothing is checked or sent until onRun. A null string argument is
     * simply left out of the request, because org.json's put removes the key for a null value.
     */
    public DonateFromForeignCardJob(String password, double amount, String reference, String
            charityId, String cardId, String orderId, String threeDsValue) {
        this.password = password;
        this.amount = amount;
        this.reference = reference;
        this.charityId = charityId;
        this.cardId = cardId;
        this.orderId = orderId;
        this.threeDsValue = threeDsValue;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance does the work
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            return;
        }
        retryCount++;
        try {

            // A new client is built for each run, with 120-second connect, write and read
            // timeouts, double the 60 seconds the other jobs here use.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);

            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");
            String URL = AppConstants.BASE_URL + AppConstants
                    .POST_DONATE_TO_CAMPAIGN_FROM_FOREIGN_CARD;

            // Sent as plain text because the body is the encrypted form of the JSON, not raw JSON.
            MediaType PLAIN = MediaType.parse("text/plain; charset=utf-8");

            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("userEnteredPassword", this.password);
            jsonRequest.put("charityId", this.charityId);
            jsonRequest.put("amount", this.amount);
            jsonRequest.put("deviceId", deviceId);
            jsonRequest.put("reference", this.reference);
            jsonRequest.put("cardId", this.cardId);
            jsonRequest.put("threeDsValue", this.threeDsValue);
            jsonRequest.put("orderId", this.orderId);

            // The whole serialized request is encrypted at once; if encrypt throws, the generic
            // catch below posts ERROR and no request is made.
            RequestBody body = RequestBody.create(PLAIN, CryptoUtils.encrypt(jsonRequest
                    .toString()));

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(URL)
                    .build();


            // Reading response
            String returnedResponse = client.newCall(request).execute()
                    .body().string();

            // Decrypting the response from server
            String encryptedResponse = CryptoUtils.decrypt(returnedResponse);

            // A null result from decrypt and a reply containing the temporarily-unavailable marker
            // are both reported as a plain ERROR with no message, before any JSON parsing is
            // tried.
            if (encryptedResponse == null) {
                EventBus.getDefault()
                        .post(new Pair2(AppConstants.ERROR, null));
            } else if (encryptedResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault()
                        .post(new Pair2(AppConstants.ERROR, null));
            } else {
                try {

                    // The decrypted text must be a JSON object; if it is not, the inner catch
                    // posts ERROR.
                    JSONObject jsonResponse = new JSONObject(encryptedResponse);
                    // If we get a success response
                    if (jsonResponse.has("status") && jsonResponse.getString("status")
                            .equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // A status matching SUCCESS in any letter case counts as success.
                        EventBus.getDefault().post(new Pair2(AppConstants.SUCCESS, null));
                    } else {
                        // If we get a error response
                        if (jsonResponse.has("message") &&
                                !jsonResponse.isNull
                                        ("message")) {
                            // The server's message is passed on so it can be shown; an absent or
                            // JSON-null message gives ERROR with null instead.
                            String message = jsonResponse.getString("message");
                            EventBus.getDefault()
                                    .post(new Pair2(AppConstants.ERROR, message));
                        } else {
                            EventBus.getDefault()
                                    .post(new Pair2(AppConstants.ERROR, null));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault()
                            .post(new Pair2(AppConstants.ERROR, null));
                }
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A timeout is reported exactly like any other failure, as ERROR with no message.
            EventBus.getDefault()
                    .post(new Pair2(AppConstants.ERROR, null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault()
                    .post(new Pair2(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int
            maxRunCount) {
        // onRun catches every Exception itself, so only a Throwable that is not an Exception could
        // reach this decision.
        return null;
    }
}
