/*
 * Sends a card's details to the hosted-checkout add-card endpoint and reports the outcome as an
 * AmexSessionEvent on the default EventBus. onRun builds a PUT request whose body is a JSON object
 * of individually encrypted fields, and the serialized object is encrypted again as a whole. It
 * then decrypts the reply and maps its status and data to a SUCCESS or ERROR event. Every failure
 * path in onRun posts an ERROR event, and so do cancellation and the retry hook. onRun does its
 * work only in the most recently constructed instance of the class.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AmexSessionEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class AddAmexHostedSessionJob extends BaseJob {

    private int retryCount;
    private static final String TAG = "AddAmexHostedSessionJob";
    /**
     * Each construction takes the next value of the shared static counter, so the newest job of
     * this class holds the highest id, and onRun compares against it.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * sessionType and cardType go into the query string, not into the encrypted body.
     */
    private final int sessionType;
    private final int cardType;
    private final String currency;
    private final String cardholderName;
    private final String expiryMonth;
    private final String expiryYear;
    private final String cvv;
    private final String cardNumber;
    private final String defaultStatus;

    public AddAmexHostedSessionJob(int sessionType, String currency, String cardholderName,
                                   String expiryMonth, String expiryYear, String cvv,
                                   String cardNumber, String defaultStatus, int cardType) {
        this.sessionType = sessionType;
        this.currency = currency;
        this.cardholderName = cardholderName;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
        this.cardNumber = cardNumber;
        this.defaultStatus = defaultStatus;
        this.cardType = cardType;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Returns without posting any event when a newer job of this class has been constructed
        // since this one. For example, after jobs get ids 1 and 2 the counter reads 2, so job 1
        // stops here. The counter is never 0 once any instance exists.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get())
            return;
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url = AppConstants.BASE_URL + "/v3/mpg/add-card/hosted-checkout?type=" + sessionType + "&cardType=" + cardType;
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // The body is an encrypted string, so it is labelled as UTF-8 plain text.
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            JSONObject jsonObject = new JSONObject();
            // A missing stored device id is encrypted as the empty string instead of failing the
            // request.
            jsonObject.put("deviceId", CryptoUtils.encrypt(prefs.getString(AppConstants.DEVICE_ID, "")));
            jsonObject.put("currency", CryptoUtils.encrypt(currency));
            jsonObject.put("name", CryptoUtils.encrypt(cardholderName));
            jsonObject.put("month", CryptoUtils.encrypt(expiryMonth));
            jsonObject.put("year", CryptoUtils.encrypt(expiryYear));
            jsonObject.put("cvv", CryptoUtils.encrypt(cvv));
            jsonObject.put("number", CryptoUtils.encrypt(cardNumber));
            jsonObject.put("defaultStatus", CryptoUtils.encrypt(defaultStatus));

            // Each field value is encrypted on its own, and then the whole serialized object is
            // encrypted again, so the body carries two layers.
            String params = CryptoUtils.encrypt(jsonObject.toString());

            RequestBody requestBody = RequestBody.create(JSON, params);
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(requestBody)
                    .url(url)
                    .build();
            // This is a blocking call on the job's thread. A network failure or a missing body
            // throws and ends in the catch below, which posts ERROR.
            String encryptedResult = client.newCall(request).execute().body().string();
            String result = CryptoUtils.decrypt(encryptedResult);
            // When decryption yields null, an ERROR event with an empty fourth argument is posted.
            if (result != null) {

                JSONObject jsonObj = new JSONObject(result);

                // A reply without a status key throws JSONException, which is reported as ERROR by
                // the catch below.
                if (jsonObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    if (jsonObj.has("data") && jsonObj.getString("data") != null) {
                        JSONObject itemObj = jsonObj.getJSONObject("data");
                        // Each id falls back to the empty string when its key is missing or JSON
                        // null, so a SUCCESS event can carry empty ids.
                        String sessionId = itemObj.has("sessionId") && !itemObj.isNull("sessionId") ? itemObj.getString("sessionId") : "";
                        String transactionId = itemObj.has("tnxId") && !itemObj.isNull("tnxId") ? itemObj.getString("tnxId") : "";
                        String orderId = itemObj.has("orderId") && !itemObj.isNull("orderId") ? itemObj.getString("orderId") : "";
                        EventBus.getDefault().post(new AmexSessionEvent(AppConstants.SUCCESS, sessionId, transactionId, orderId));
                    } else {
                        EventBus.getDefault().post(new AmexSessionEvent(AppConstants.ERROR, null, null, null));
                    }
                } else {
                    // On a non-success reply, data is read as the error text and passed in the
                    // same event slot that carries orderId on success. A reply without data throws
                    // and is reported as ERROR.
                    String errorMessage = jsonObj.getString("data");
                    if (errorMessage.equalsIgnoreCase("")) {
                        EventBus.getDefault().post(new AmexSessionEvent(AppConstants.ERROR, null, null, ""));
                    } else
                        EventBus.getDefault().post(new AmexSessionEvent(AppConstants.ERROR, null, null, errorMessage));
                }
            } else {
                EventBus.getDefault().post(new AmexSessionEvent(AppConstants.ERROR, null, null, ""));
            }


        } catch (Exception e) {
            // Any exception from building, sending, decrypting or parsing ends here as a single
            // ERROR event with an empty fourth argument.
            e.printStackTrace();
            EventBus.getDefault().post(new AmexSessionEvent(AppConstants.ERROR, null, null, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Cancellation is also reported as ERROR, so listeners hear of it as a failed session.
        EventBus.getDefault().post(new AmexSessionEvent(AppConstants.ERROR, null, null, ""));
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception, so this hook is reached only by Throwables that are not
        // Exceptions. It posts ERROR before returning.
        EventBus.getDefault().post(new AmexSessionEvent(AppConstants.ERROR, null, null, ""));
        return null;
    }
}
