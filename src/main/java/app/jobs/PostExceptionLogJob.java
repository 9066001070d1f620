/*
 * Reports a client-side exception to the server as encrypted JSON holding the username, a fixed
 * app version number, a comment and a description. The request carries no Authorization header.
 * Nothing is posted to EventBus, and every failure is only printed, so the caller gets no
 * feedback. The same newest-instance guard as the other jobs means only the most recently created
 * log job sends anything.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class PostExceptionLogJob extends BaseJob {
    private static final String TAG = "PostExceptionLogJob";
    /**
     * Shared by all instances. The guard in onRun compares against it.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int jobId;
    private final String  description;
    private final String  comment;
    private final String  username;

    /**
     * Incremented on each run but not otherwise read.
     */
    private int runCount;

    public PostExceptionLogJob(
                               String username,
                               String comment,
                               String description) {
        this.jobId = instanceCounter.incrementAndGet();

        this.username    = username;
        this.comment        = comment;
        this.description  = description;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently constructed instance sends. An older queued log job returns
        // without posting.
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) { return; }
        runCount++;

        try {
            // 60-second timeouts, half those of the other jobs shown.
            OkHttpClient httpClient =new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_EXCEPTION_LOG;
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            // TODO: move to constant
            jsonObject.put("appVersion", 429);
            jsonObject.put("comment", comment);
            jsonObject.put("description", description);

            // The body is encrypted, but no token is attached, so the request does not depend on a
            // valid session.
            RequestBody requestBody = RequestBody.create(JSON, CryptoUtils.encrypt(jsonObject.toString())) ;

            Request request =new Request.Builder()
                    .post(requestBody)
                    .url(url)
                    .build();

            // The reply is not decrypted. It is only scanned for the unavailable marker.
            String response = httpClient.newCall(request).execute().body().string();

            // Both outcomes end the run the same way. The check has no effect beyond returning
            // early.
            if (response != null){
                if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    return;
                }
            }
        } catch (SocketTimeoutException e) {
            // Failures are printed and swallowed, so the queue sees a completed run.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onAdded() {

    }
}
