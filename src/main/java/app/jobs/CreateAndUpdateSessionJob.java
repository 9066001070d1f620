/*
 * Sends card details to the session endpoint with a PUT and reports the outcome on the default
 * EventBus as a CreateSessionEvent. The constructor stores the card fields, and each instance
 * takes a ticket from a counter shared by every instance of this class. onRun skips the request
 * unless its ticket is still the newest. Each field is encrypted with CryptoUtils, the whole JSON
 * text is encrypted again, and the reply is decrypted before parsing. Every path past the ticket
 * check ends by posting a CreateSessionEvent, with sessionId, tnxId and orderId filled in only on
 * success.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.CreateSessionEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.RequestBody;

public class CreateAndUpdateSessionJob extends BaseJob {


    private static final String TAG = "CreateAndUpdateSessionJob";
    private int runCount;
    private final int type;
    private final String currency;
    private final String cardHolderName;
    private final String expiryMonth;
    private final String expiryYear;
    private final String cvv;
    private final String cardNumber;
    private final String defaultStatus;
    /**
     * Static, so it is shared by every instance of this job; each construction bumps it, so its
     * current value is always the ticket of the newest job created.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Taken at construction. For example, if two jobs get tickets 1 and 2 before the first one
     * runs, the counter reads 2, so job 1 returns from onRun without a request and only job 2
     * calls the server.
     */
    private final int ticket = instanceCounter.incrementAndGet();

    public CreateAndUpdateSessionJob(int type, String currency, String cardHolderName,
                                     String expiryMonth, String expiryYear, String cvv,
                                     String cardNumber, String defaultStatus) {
        this.type = type;
        this.currency = currency;
        this.cardHolderName = cardHolderName;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
        this.cardNumber = cardNumber;
        this.defaultStatus = defaultStatus;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this kind does the request
        if (instanceCounter.get() != 0 && ticket != instanceCounter.get()) {
            return;
        }
        runCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            // The type constructor argument travels as a query parameter, so type 2 gives a URL
            // ending in ?type=2, while the card fields go in the body.
            String MAIN_URL = AppConstants.BASE_URL + AppConstants.PUT_CREATE_AND_UPDATE_SESSION
                    + "?type=" + type;
            Log.d(TAG, "PUT_CREATE_AND_UPDATE_SESSION url: " + MAIN_URL);

            // The access token and the device id both come from this private preferences file; a
            // missing entry falls back to an empty string rather than null.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // Declared as text/plain because the body sent is the encrypted string, not raw JSON.
            MediaType JSON
                    = MediaType.parse("text/plain; charset=utf-8");
            //token from shared preferences
            String authToken = sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "");

            JSONObject json = new JSONObject();
            // Each value is encrypted on its own before it goes into the object, and the whole
            // object is encrypted once more below, so the body carries two layers.
            json.put("deviceId", CryptoUtils.encrypt(sharedPreferences.getString(AppConstants.DEVICE_ID, "")));
            json.put("currency", CryptoUtils.encrypt(currency));
            json.put("name", CryptoUtils.encrypt(cardHolderName));
            json.put("month", CryptoUtils.encrypt(expiryMonth));
            json.put("year", CryptoUtils.encrypt(expiryYear));
            json.put("cvv", CryptoUtils.encrypt(cvv));
            json.put("number", CryptoUtils.encrypt(cardNumber));
            json.put("defaultStatus", CryptoUtils.encrypt(defaultStatus));

            String json_string = json.toString();
            String encryptedRequest = CryptoUtils.encrypt(json_string);
            RequestBody requestBody = RequestBody.create(JSON, encryptedRequest);
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, authToken)
                    .put(requestBody)
                    .url(MAIN_URL)
                    .build();
            Response response = client.newCall(request).execute();
            // From here on, any exception (reading the body, decrypting, JSON parsing) is caught
            // at the bottom and turned into an ERROR event with an empty fourth argument.
            String encryptedResult = response.body().string();
            String result = CryptoUtils.decrypt(encryptedResult);
            Log.d(TAG, "PUT_CREATE_AND_UPDATE_SESSION encryptedResult: " + encryptedResult);
            Log.d(TAG, "PUT_CREATE_AND_UPDATE_SESSION result: " + result);
            if (result != null) {
                JSONObject response_obj = new JSONObject(result);
                // The status comparison ignores case; any other status falls to the else branch,
                // which forwards the server's message.
                if (response_obj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    if (response_obj.has("data")) {
                        if (response_obj.getString("data") != null) {

                            JSONObject data_obj = response_obj.getJSONObject("data");

                            String sessionId = "";
                            String tnxId = "";
                            String orderId = "";

                            // Each id defaults to an empty string when it is missing or JSON null,
                            // so a success event never carries null ids.
                            if (data_obj.has("sessionId") && !data_obj.isNull("sessionId")) {
                                sessionId = data_obj.getString("sessionId");
                            }

                            if (data_obj.has("tnxId") && !data_obj.isNull("tnxId")) {
                                tnxId = data_obj.getString("tnxId");
                            }

                            if (data_obj.has("orderId") && !data_obj.isNull("orderId")) {
                                orderId = data_obj.getString("orderId");
                            }

                            EventBus.getDefault().post(new CreateSessionEvent(AppConstants.SUCCESS, sessionId, tnxId, orderId));

                        } else {
                            EventBus.getDefault().post(new CreateSessionEvent(AppConstants.ERROR, null, null, null));
                        }
                    } else {
                        EventBus.getDefault().post(new CreateSessionEvent(AppConstants.ERROR, null, null, null));
                    }

                } else {
                    // the error message comes in the "data" field
                    if (!response_obj.getString("data").equalsIgnoreCase("")) {
                        String data = response_obj.getString("data");
                        // The server's message goes in the fourth slot, the same slot that holds
                        // orderId on success.
                        EventBus.getDefault().post(new CreateSessionEvent(AppConstants.ERROR, null, null, data));
                    } else
                        EventBus.getDefault().post(new CreateSessionEvent(AppConstants.ERROR, null, null, ""));
                }
            } else
                EventBus.getDefault().post(new CreateSessionEvent(AppConstants.ERROR, null, null, ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CreateSessionEvent(AppConstants.ERROR, null, null, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    /**
     * onRun catches every Exception itself and reports failures as events, so this hook only sees
     * throwables that escape those catches.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
