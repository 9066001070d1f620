/*
 * Creates or updates a payment session on the server and reports the outcome as a PaySessionResult
 * on the default EventBus. The constructor captures amount, currency, card id and session type and
 * takes a serial from a class-wide counter. onRun checks that serial, encrypts each field and then
 * the whole JSON body through CryptoUtils, and sends it as a PUT with the stored access token. It
 * then decrypts the reply and posts one event; a job superseded by a newer instance posts none.
 * Failures, including any thrown Exception, end as an ERROR event rather than a rethrow.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.CryptoUtils;
import app.events.PaySessionResult;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

public class CreateUpdateSessionJob extends BaseJob {
    private static final String TAG = "CreateUpdateSessionJob";

    private final int sessionType;
    private final String cardId;
    private final String currency;
    private final String amount;

    private int runCount;
    private final int serial;
    /**
     * Shared by every instance of this class; each constructor increments it, so its current value
     * is the serial of the newest job created.
     */
    private final static AtomicInteger instanceSequence = new AtomicInteger(0);

    public CreateUpdateSessionJob(String amount, String currency, String cardID, int sessionType) {
        this.amount = amount;
        this.currency = currency;
        this.cardId = cardID;
        this.sessionType = sessionType;

        // Serials start at 1. Example: constructing three jobs gives serials 1, 2 and 3, and the
        // counter then reads 3, so only the third passes the check at the top of onRun.
        this.serial = instanceSequence.incrementAndGet();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if(instanceSequence.get() != 0 && serial != instanceSequence.get())
            return;
        runCount++;
        // A superseded job has already returned above without posting any event. From here on,
        // each Exception, whether from the network or from parsing, is caught below and turned
        // into an ERROR event.
        try {

            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            // The session type travels as a query parameter; for example, type 2 gives BASE_URL +
            // PUT_CREATE_AND_UPDATE_SESSION_FMT + "?type=2".
            String url = BASE_URL+PUT_CREATE_AND_UPDATE_SESSION_FMT + "?type=" + sessionType;

            SharedPreferences mySharedPref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // An absent token yields an empty Authorization header value; the header is still
            // added.
            String authToken = mySharedPref.getString(ACCESS_TOKEN, "");

            String MEDIA_TYPE = "text/plain; charset=utf-8";

            // Each field is encrypted on its own, and the resulting JSON text is encrypted again
            // as a whole, which is why the body goes out as text/plain.
            JSONObject  jsonObjectBody = new JSONObject();
            jsonObjectBody.put("cardId", CryptoUtils.encrypt(cardId));
            jsonObjectBody.put("currency", CryptoUtils.encrypt(currency));
            jsonObjectBody.put("amount", CryptoUtils.encrypt(amount));

            RequestBody body = RequestBody.create(MediaType.parse(MEDIA_TYPE), CryptoUtils.encrypt(jsonObjectBody.toString()));


            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, authToken)
                    .put(body)
                    .url(url)
                    .build();


            // Runs synchronously on the job's thread. The HTTP status code is not consulted, so
            // the outcome depends only on the decrypted body.
            Response response = client.newCall(request).execute();
            String json = response.body().string();

            String jsonDecrypt = CryptoUtils.decrypt(json);

            // A null decrypt result is treated as a failed call and reported as ERROR with an
            // empty fourth value.
            if (jsonDecrypt != null) {

                JSONObject jsonObjectResponseBody = new JSONObject(jsonDecrypt);

                if(jsonObjectResponseBody.getString("status").equalsIgnoreCase(SUCCESS)){

                    // When data is present but is not a JSON object, getJSONObject throws and the
                    // outer catch posts ERROR.
                    if(jsonObjectResponseBody.has("data") && jsonObjectResponseBody.getString("data") != null) {

                        JSONObject jsonObjectData = jsonObjectResponseBody.getJSONObject("data");

                        // Missing or null ids become empty strings, so the success event carries
                        // no null ids.
                        String sessionId = "";
                        if(jsonObjectData.has("sessionId") && !jsonObjectData.isNull("sessionId")){
                            sessionId = jsonObjectData.getString("sessionId");
                        }else{
                            sessionId = "";
                        }

                        String txnId = "";
                        // The server key is spelled tnxId; its value is stored in txnId.
                        if(jsonObjectData.has("tnxId") && !jsonObjectData.isNull("tnxId")){
                            txnId = jsonObjectData.getString("tnxId");
                        }else{
                            txnId = "";

                        }

                        String orderId = "";
                        if(jsonObjectData.has("orderId") && !jsonObjectData.isNull("orderId")){
                            orderId = jsonObjectData.getString("orderId");
                        }else{
                            orderId = "";
                        }

                        // On success, the fourth event value is the orderId.
                        PaySessionResult successfulEvent = new PaySessionResult(SUCCESS, sessionId, txnId, orderId);
                        EventBus.getDefault().post(successfulEvent);

                    }else{
                        PaySessionResult notSuccessfulEvent = new PaySessionResult(ERROR, null, null, null);
                        EventBus.getDefault().post(notSuccessfulEvent);
                    }

                }else{

                    // On a non-success status, the fourth value carries the server's data text
                    // instead. A missing data key throws and lands in the catch as ERROR with an
                    // empty string.
                    String data = jsonObjectResponseBody.getString("data");

                    if(!data.equalsIgnoreCase("")){
                        PaySessionResult notSuccessfulEvent = new PaySessionResult(ERROR, null, null, data);
                        EventBus.getDefault().post(notSuccessfulEvent);
                    }else{
                        PaySessionResult notSuccessfulEvent = new PaySessionResult(ERROR, null, null, "");
                        EventBus.getDefault().post(notSuccessfulEvent);
                    }

                }


            }else{
                PaySessionResult notSuccessfulEvent = new PaySessionResult(ERROR, null, null, "");
                EventBus.getDefault().post(notSuccessfulEvent);
                return;

            }


        } catch (Exception ee) {
            ee.printStackTrace();
            PaySessionResult notSuccessfulEvent = new PaySessionResult(ERROR, null, null, "");
            EventBus.getDefault().post(notSuccessfulEvent);
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Only throwables outside Exception can leave onRun, because its body catches Exception.
        return null;
    }
}
