package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import dispatch.EventDispatcher;
import app.events.TokenPair;
import network.ContentType;
import network.HttpBody;
import network.HttpClient;
import network.HttpRequest;

public class RejectJoinRequestJob extends BaseJob {

    /**
     * Log tag for this job type.
     */
    private static final String TAG = "p5";

    /**
     * Shared across instances; the highest value marks the newest job.
     */
    private static final AtomicInteger serialCounter = new AtomicInteger(0);

    private final int jobSerial;
    /**
     * Sent as "requestId" in the encrypted payload.
     */
    private final String requestId;

    /**
     * Incremented each run but never read here, since this job has no token-retry path.
     */
    private int attemptCount;

    public RejectJoinRequestJob(String requestId) {
        super();
        // Creating a newer reject job makes an older queued one stale, and the stale one posts no
        // event.
        this.jobSerial = serialCounter.incrementAndGet();
        this.requestId = requestId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type runs.
        if (jobSerial != serialCounter.get()) return;

        attemptCount++;

        try {
            // 2 * 60 gives a 120-second timeout for each phase, twice that of the other jobs.
            HttpClient client = new HttpClient.HttpClientBuilder()
                    .connectTimeout(2 * 60, TimeUnit.SECONDS)
                    .writeTimeout(2 * 60, TimeUnit.SECONDS)
                    .readTimeout(2 * 60, TimeUnit.SECONDS)
                    .build();

            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String uniqueDeviceId = prefs.getString(AppConstants.DEVICE_ID, "");

            // The body is ciphertext, so it is sent as text/plain rather than JSON.
            ContentType mediaType =  ContentType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POST_REJECT_JOIN_REQUEST;

            JSONObject payload = new JSONObject();
            payload.put("requestId", requestId);

            String requestBodyText = payload.toString();
            // The JSON payload {"requestId":...} is encrypted before sending; the reply is
            // decrypted the same way.
            HttpBody body = HttpBody.create(mediaType, CryptoUtils.encrypt(requestBodyText));
            HttpRequest request = new HttpRequest.HttpRequestBuilder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            String data = client.newCall(request).execute().body().string();
            data = CryptoUtils.decrypt(data);
            if (data == null) {
                EventDispatcher.getDefault().post(new TokenPair(AppConstants.ERROR, null));
            }
            else if (data != null && data.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventDispatcher.getDefault().post(new TokenPair(AppConstants.ERROR, null));
            }
            else {
                try {
                    JSONObject jsonObjectData = new JSONObject(data);
                    if (jsonObjectData.has("status") && jsonObjectData.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventDispatcher.getDefault().post(new TokenPair(AppConstants.SUCCESS, null));
                    }
                    else {
                        // On failure the server's "data" text, if present and non-null, is passed
                        // on as the message.
                        if (jsonObjectData.has("data") && !jsonObjectData.isNull("data")) {
                            String message = jsonObjectData.getString("data");
                            EventDispatcher.getDefault().post(new TokenPair(AppConstants.ERROR, message));
                        }
                        else {
                            EventDispatcher.getDefault().post(new TokenPair(AppConstants.ERROR, null));
                        }
                    }
                }
                catch (Exception sec) {
                    sec.printStackTrace();
                    EventDispatcher.getDefault().post(new TokenPair(AppConstants.ERROR, null));
                }
            }
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            EventDispatcher.getDefault().post(new TokenPair(AppConstants.ERROR, null));
        }
        catch (Exception e) {
            e.printStackTrace();
            EventDispatcher.getDefault().post(new TokenPair(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }
}
