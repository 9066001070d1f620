/*
 * Asks the server to delete the dashboard's recent entries with an authorized DELETE request and
 * reports the result as a RecentResultEvent on the default EventBus. onRun sends an empty JSON
 * object, encrypted by CryptoUtils.encrypt, as a plain-text body, then reads the reply without
 * decrypting it. Any status value in the reply is forwarded as is, and there is no token refresh
 * path. A reply without a status, a network failure or unparseable JSON posts ERROR. As in the
 * other jobs, a static counter lets only the newest instance send.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.RecentResultEvent;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ClearRecentDashboardJob extends BaseJob {
    /**
     * Sequence number from the counter shared by all instances; a job whose number is no longer
     * the latest skips its request entirely.
     */
    private final int requestId = requestCounter.incrementAndGet();
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private int retryCount;
    private static final String TAG = "ClearRecentDashboardJob";

    public ClearRecentDashboardJob() {
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        //skip if a newer request has been queued
        if (requestCounter.get() != 0 && requestId != requestCounter.get()) {
            return;
        }

        retryCount++;

        try {
            OkHttpClient httpClient = new OkHttpClient.Builder().

                    connectTimeout(60, TimeUnit.SECONDS).
                    readTimeout(60, TimeUnit.SECONDS).
                    writeTimeout(60, TimeUnit.SECONDS).build();
            final String BASE_URL = AppConstants.BASE_URL +
                    AppConstants.DELETE_DASHBOARD_RECENT;


            MediaType mediaType = MediaType.get("text/plain; charset=utf-8");


            SharedPreferences sp = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String token = sp.getString(AppConstants.PUSH_TOKEN_ID, "");
            // The body is the encryption of the text {} rather than of an empty string.
            String baseObject = new JSONObject().toString();
            String baseString = CryptoUtils.encrypt(baseObject);

            RequestBody body = RequestBody.create(mediaType, baseString);


            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sp.getString(AppConstants.ACCESS_TOKEN, ""))
                    .delete(body)
                    .url(BASE_URL)
                    .build();

            Response response = httpClient.newCall(httpRequest).execute();

            // Unlike the GET jobs that decrypt first, this body is parsed exactly as returned; a
            // null body from response.body() throws, and the catch posts ERROR.
            String bodyString = response.body().string();

            if (!bodyString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject jsonObject = new JSONObject(bodyString);
                if(jsonObject.has("status")){
                    String statusCode = jsonObject.getString("status");
                    // The data slot is always null, so listeners see only the server's status
                    // string, whether it reports success or not.
                    EventBus.getDefault().post(new RecentResultEvent(statusCode, null));

                    return;
                }


                EventBus.getDefault().post(new RecentResultEvent(AppConstants.ERROR, null));

                return;


            }
            EventBus.getDefault().post(new RecentResultEvent(AppConstants.TEMPORARILY_UNAVAILABLE, null));

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new RecentResultEvent(AppConstants.ERROR, null));

        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {


    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
