/*
 * Sends a rating for a transaction to the server and reports the reply on the default EventBus as
 * KeyValueRecord events. onRun encrypts a JSON body holding the transaction id and rating, posts
 * it with the stored access token, then decrypts the reply and maps it to a status and an optional
 * data string. Unusable replies, parse errors and other caught exceptions post ERROR, and a socket
 * timeout posts its own status string. Cancellation and throwables that escape onRun also post
 * ERROR, so a subscriber can get ERROR from those callbacks as well as from onRun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import app.events.KeyValueRecord;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;
import static app.config.CryptoUtils.decrypt;
import static app.config.CryptoUtils.encrypt;

public class RateTransactionJob extends BaseJob {

    private final long transactionId;
    private int rating;
    private int retryCount = 0;
    private static final String TAG = "RateTransactionJob";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet(); // only the latest instance runs

    public RateTransactionJob(long transactionId, int rating) {
        super();
        this.transactionId = transactionId;
        this.rating = rating;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Cancellation reaches subscribers as ERROR with no data.
        EventBus.getDefault().post(new KeyValueRecord(ERROR, null));
    }

    @Override
    public void onRun() throws Throwable {
        // The counter is static and holds the value of the newest instance. An older instance
        // therefore returns here with no request and no event.
        if (instanceCounter.get() != 0 && sequence != instanceCounter.get())
            return;
        retryCount++;
        try {
            // A client is built per run, with 120-second connect, write and read timeouts.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            String url = BASE_URL + POST_PENDING_TRANSACTION_RATING;
            // The body is declared as text/plain because it carries the encrypted form of the
            // JSON, not the JSON itself.
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences preferences = getApplicationContext()
                    .getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            JSONObject params = new JSONObject();
            params.put("id", transactionId);
            params.put("rating", rating);

            Log.d(TAG, "POST_PENDING_TRANSACTION_RATING url: " + url);
            Log.d(TAG, "POST_PENDING_TRANSACTION_RATING params: " + params);

            // The whole serialized object is encrypted, for example {"id":42,"rating":5}.
            final RequestBody body = RequestBody.create(mediaType, encrypt(params.toString()));
            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url).build();
            String result = client.newCall(request).execute().body().string();
            // The reply is decrypted before any check, so the null and marker checks below test
            // the decrypted text.
            result = decrypt(result);
            Log.d(TAG, "POST_PENDING_TRANSACTION_RATING result: " + result);

            if (result == null) {
                EventBus.getDefault().post(new KeyValueRecord(ERROR, null));
                return;
            }
            if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new KeyValueRecord(ERROR, null));
                return;
            }
            try {

                // Text that is not a JSON object throws here and becomes ERROR in the catch below.
                // The optString calls further down return "" when status is absent, so such
                // replies fall through to ERROR without throwing.
                JSONObject jsonObject = new JSONObject(result);

                // Any reply with a status and a data field is forwarded with its status and data.
                // Otherwise a FAILURE or INSUFFICIENT_FUNDS status is posted alone, else ERROR.
                if (jsonObject.has("status") && jsonObject.has("data")) {
                    // Android's org.json getString coerces non-string values. A reply of
                    // {"status":"ok","data":{"a":1}} therefore posts ("ok", "{\"a\":1}").
                    String status = jsonObject.getString("status");
                    String data = jsonObject.getString("data");
                    EventBus.getDefault().post(new KeyValueRecord(status, data));
                } else if (jsonObject.optString("status").equalsIgnoreCase(FAILURE))
                    EventBus.getDefault().post(new KeyValueRecord(FAILURE, null));
                else if (jsonObject.optString("status").equalsIgnoreCase(INSUFFICIENT_FUNDS))
                    EventBus.getDefault().post(new KeyValueRecord(INSUFFICIENT_FUNDS, null));
                else
                    EventBus.getDefault().post(new KeyValueRecord(ERROR, null));
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new KeyValueRecord(ERROR, null));
            }

        } catch (SocketTimeoutException e) {
            // This catch has to precede the general Exception catch. It gives timeouts a status
            // string of their own.
            e.printStackTrace();
            EventBus.getDefault().post(new KeyValueRecord("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            // Anything else thrown, including by encrypt, decrypt or the network call, posts ERROR
            // with no data.
            e.printStackTrace();
            EventBus.getDefault().post(new KeyValueRecord(ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Posts ERROR, then returns null, whatever the throwable, runCount or maxRunCount.
        EventBus.getDefault().post(new KeyValueRecord(ERROR, null));
        return null;
    }
}
