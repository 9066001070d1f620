/*
 * Rejects a join request by posting its id to the server and reports the result on the default
 * EventBus as a TokenPair. The payload {"requestId": ...} is encrypted and sent as text/plain with
 * the stored access token, and the reply is decrypted before it is inspected. Success posts
 * SUCCESS with a null second value. Every other outcome posts ERROR, with the server's "data" text
 * as the second value when the reply has one. Only the newest instance runs, and no token refresh
 * is attempted.
 */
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
import org.greenrobot.eventbus.EventBus;
import app.events.TokenPair;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RejectJoinRequestJob extends BaseJob {

    private static final String TAG = "RejectJoinRequestJob";

    /**
     * Bumped by each constructor; onRun compares it with jobSerial, so an older pending reject job
     * exits without a request or an event.
     */
    private static final AtomicInteger serialCounter = new AtomicInteger(0);

    private final int jobSerial;
    private final String requestId;

    private int attemptCount;

    public RejectJoinRequestJob(String requestId) {
        super();
        this.jobSerial = serialCounter.incrementAndGet();
        this.requestId = requestId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type runs.
        if (serialCounter.get() != 0 && jobSerial != serialCounter.get()) return;

        attemptCount++;

        try {
            // Timeouts are two minutes per phase, twice the 60 seconds used by the fetch jobs.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(2 * 60, TimeUnit.SECONDS)
                    .writeTimeout(2 * 60, TimeUnit.SECONDS)
                    .readTimeout(2 * 60, TimeUnit.SECONDS)
                    .build();

            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String uniqueDeviceId = prefs.getString(AppConstants.DEVICE_ID, "");

            MediaType mediaType =  MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POST_REJECT_JOIN_REQUEST;

            // JSONObject escapes the id, so quotes or backslashes in it keep the body well-formed;
            // a null id removes the key, leaving {}.
            JSONObject payload = new JSONObject();
            payload.put("requestId", requestId);

            String requestBodyText = payload.toString();
            // The encrypted text, not raw JSON, forms the body, which is sent as text/plain.
            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(requestBodyText));
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            String data = client.newCall(request).execute().body().string();
            // Decrypted before the null and marker checks, so those run on plain text.
            data = CryptoUtils.decrypt(data);
            if (data == null) {
                EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
            }
            else if (data != null && data.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
            }
            else {
                try {
                    JSONObject jsonObjectData = new JSONObject(data);
                    if (jsonObjectData.has("status") && jsonObjectData.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // Posts the SUCCESS constant rather than the server's status text.
                        EventBus.getDefault().post(new TokenPair(AppConstants.SUCCESS, null));
                    }
                    else {
                        // isNull also rejects a JSON null, so {"status":"failed","data":null}
                        // posts ERROR with a null message rather than the text "null".
                        if (jsonObjectData.has("data") && !jsonObjectData.isNull("data")) {
                            String message = jsonObjectData.getString("data");
                            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, message));
                        }
                        else {
                            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
                        }
                    }
                }
                catch (Exception sec) {
                    sec.printStackTrace();
                    EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
                }
            }
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
        }
        catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Consulted only if onRun throws, which its catch blocks limit to throwables that are not
        // Exceptions.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }
}
