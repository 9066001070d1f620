/*
 * Asks the server to open a payment session for a card, amount and currency, and reports the
 * outcome as a PaySessionResult on the default EventBus. onRun skips the work unless it is the
 * newest instance. It encrypts each field and then the whole JSON body, sends it by PUT to a URL
 * carrying type as a query parameter, and decrypts the reply. A success reply with a data object
 * yields sessionId, tnxId and orderId; other replies, and any exception, post ERROR with null ids.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.PaySessionResult;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class CreateMpgPaySessionJob extends BaseJob {
    private static final String TAG = "CreateMpgPaySessionJob";

    /**
     * Each construction takes the next value, so the counter holds the id of the newest instance;
     * an older one returns from onRun without posting anything.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    private int attemptCount;

    private final String amount;
    private final String currency;
    private final String cardId;
    /**
     * Sent only in the query string, never in the body.
     */
    private final int type;


    public CreateMpgPaySessionJob(String amount,
                                  String currency,
                                  String cardId,
                                  int type) {
        this.amount = amount;
        this.currency = currency;
        this.cardId = cardId;
        this.type = type;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(final int cancelReason, final Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        attemptCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS).build();

            // type appears as its decimal value: type 2 gives a URL ending in ?type=2.
            String url = AppConstants.BASE_URL + AppConstants.POST_CREATE_MPG_PAY_SESSION_LOCAL+"?type="+type;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cardId", CryptoUtils.encrypt(cardId));
            jsonObject.put("currency", CryptoUtils.encrypt(currency));
            jsonObject.put("amount", CryptoUtils.encrypt(amount));
            RequestBody requestBody = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));

            // The session is requested with PUT, not POST, and execute() blocks until the reply
            // arrives or a 60-second timeout fires.
            String result = client.newCall(new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(requestBody)
                    .url(url)
                    .build()
            ).execute().body().string();

            // The reply is encrypted as a whole; a null decrypt result skips parsing and posts
            // ERROR with empty text further down.
            result = CryptoUtils.decrypt(result);

            if (result != null){
                JSONObject jObj = new JSONObject(result);
                // A reply without status makes getString throw, and the catch below posts ERROR.
                if (jObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)){
                    if (jObj.has("data") && jObj.getString("data") != null){
                        // data must be a JSON object here; if it is a plain string, getJSONObject
                        // throws and the catch posts ERROR.
                        JSONObject jsonData = jObj.getJSONObject("data");
                        // Each id falls back to an empty string when it is absent or JSON null, so
                        // a partial session still posts SUCCESS.
                        String sessionId = (jsonData.has("sessionId") && !jsonData.isNull("sessionId"))?
                                jsonData.getString("sessionId"):"";
                        String tnxId = (jsonData.has("tnxId") && !jsonData.isNull("tnxId"))?
                                jsonData.getString("tnxId"):"";
                        String orderId = (jsonData.has("orderId") && !jsonData.isNull("orderId"))?
                                jsonData.getString("orderId"):"";
                        EventBus.getDefault().post(new PaySessionResult(AppConstants.SUCCESS, sessionId,
                                tnxId, orderId));
                    } else {
                        EventBus.getDefault().post(new PaySessionResult(AppConstants.ERROR, null, null, null));
                    }
                } else {
                    // On a non-success reply the data string is passed as the fourth argument, the
                    // slot that holds orderId on success, to carry the server's message.
                    String message = jObj.getString("data");
                    if (!message.equalsIgnoreCase("")){
                        EventBus.getDefault().post(new PaySessionResult(AppConstants.ERROR, null, null, message));
                    } else {
                        EventBus.getDefault().post(new PaySessionResult(AppConstants.ERROR, null, null, ""));
                    }
                }

            } else {
                EventBus.getDefault().post(new PaySessionResult(AppConstants.ERROR, null, null, ""));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a timeout or a parse failure, posts ERROR with null ids and
            // empty text.
            EventBus.getDefault().post(new PaySessionResult(AppConstants.ERROR, null, null, ""));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable throwable, final int runCount, final int maxRunCount) {
        // Returns null for every throwable; onRun reports each Exception as an event instead of
        // throwing it.
        return null;
    }
}
