/*
 * Posts a fixed-amount invoice request to the server and reports the outcome on the default
 * EventBus as a SingleValueRecord. onRun builds its own OkHttp client, sends a plain JSON body
 * with the stored access token as the authorization header, and forwards the reply text unchanged
 * when it is usable. Unusable replies and caught exceptions post ERROR, and a socket timeout posts
 * its own status string.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.events.SingleValueRecord;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

public class CreateInvoiceJob extends BaseJob {

    private static final String TAG = "CreateInvoiceJob";
    private final String label;
    private int retryCount = 0;

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet(); // only the latest instance runs

    public CreateInvoiceJob(String label) {
        super();
        this.label = label;
    }


    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        // The counter is static, so it is shared only by instances of this class. An instance that
        // has been superseded returns here without sending a request or posting an event. For
        // example, if jobs are created with sequences 1 and 2, only job 2 reaches the server.
        if (instanceCounter.get() != 0 && sequence != instanceCounter.get())
            return;
        retryCount++;
        try {
            String nonce = UUID.randomUUID().toString();
            nonce = nonce.substring(0, nonce.indexOf('-'));

            String testing = nonce;

            nonce = UUID.randomUUID().toString();
            nonce = nonce.substring(0, nonce.indexOf('-'));

            testing = nonce;

            // A new client is built on each run, with 60-second connect, write and read timeouts.
            // Exceeding any of them ends in the SocketTimeoutException handler at the end.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = BASE_URL + "/ezcash/invoice";
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);

            JSONObject params = new JSONObject();

            // The amount is sent as the JSON string "10", not as a number, and it is the same for
            // every instance.
            params.put("amount", "10");

            RequestBody body = RequestBody.create(mediaType, params.toString());

            // A missing token falls back to an empty header value, so the request is still sent.
            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url).build();

            // The body is read whatever the HTTP status code, so error replies go through the same
            // checks as successful ones.
            String response = client.newCall(request).execute().body().string();

            if (response == null) {
                EventBus.getDefault().post(new SingleValueRecord(ERROR));
                return;
            }

            // A reply that contains the TEMPORARILY_UNAVAILABLE marker anywhere in its text is
            // reported as ERROR rather than forwarded.
            if (response.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new SingleValueRecord(ERROR));
                return;
            }

            try {

                // The raw reply text is forwarded, and parsing it is left to the subscriber. If
                // this post throws, the catch below posts ERROR instead.
                EventBus.getDefault().post(new SingleValueRecord(response));

            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new SingleValueRecord(ERROR));
            }

        } catch (SocketTimeoutException e) {
            // This catch has to stay ahead of the general Exception catch, because Java rejects a
            // subclass catch placed after its superclass.
            e.printStackTrace();
            EventBus.getDefault().post(new SingleValueRecord("mcash_account_validation_timeout"));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new SingleValueRecord(ERROR));
        }
    }

    /**
     * Returns null for any throwable. onRun catches Exception itself, so only throwables that
     * escape those handlers reach this method.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
