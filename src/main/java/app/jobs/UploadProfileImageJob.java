/*
 * Uploads a JPEG from a local path as the user's profile picture with a multipart PUT. On success
 * it posts an ImageUploadEvent whose second value is the server's data string. The reply is parsed
 * as plain JSON, and there is no TEMPORARILY_UNAVAILABLE check, so any non-success reply other
 * than an invalid token becomes FAILED. A class-wide counter limits sending to the newest instance
 * in the process. An invalid-token reply refreshes the token through BaseJob and re-runs once.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.ImageUploadEvent;

import com.birbit.android.jobqueue.RetryConstraint;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

public class UploadProfileImageJob extends BaseJob {

    private static final String TAG = "UploadProfileImageJob";

    private final String filePath;

    private int retryCount;

    private final int sequence;

    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    public UploadProfileImageJob(String filePath) {
        this.sequence = instanceCounter.incrementAndGet();

        this.filePath = filePath;
    }

    @Override
    public void onAdded() {
        //do nothing
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        //do nothing
    }

    @Override
    public void onRun() throws Throwable {
        // Incremented before the staleness check, so every entry counts, including the recursive
        // one after a refresh.
        retryCount++;

        if(instanceCounter.get()!=0 && sequence!=instanceCounter.get()) return;

        try {

            TimeUnit to = TimeUnit.SECONDS;
            OkHttpClient mClient = new OkHttpClient.Builder()
                    .connectTimeout(60, to)
                    .writeTimeout(60, to)
                    .readTimeout(60, to)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.UPDATE_PROFILE_IMAGE_API;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("image/jpeg");
            // The file is not checked here. OkHttp reads it while writing the request, so a
            // missing file surfaces during execute and ends as FAILED.
            File file = new File(filePath);

            // The form part is user_image, and its filename is the stored mobile number with .jpg
            // appended. The part is labelled image/jpeg whatever the file holds.
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_image", sharedPreferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + ".jpg", RequestBody.create(MEDIA_TYPE_MARKDOWN, file))
                    .build();

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url)
                    .build();

            String responseJSONString = mClient.newCall(request).execute().body().string();

            // There is no inner catch, so a non-JSON reply falls to the outer catch and FAILED.
            JSONObject responseObject = new JSONObject(responseJSONString);

            if (responseObject.has("status") && responseObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                // A missing data key makes getString throw, and that too is reported as FAILED.
                String data = responseObject.getString("data");
                EventBus.getDefault().post(new ImageUploadEvent(AppConstants.SUCCESS, data));
            } else if (responseObject.has("error") && responseObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                // Trace: the first pass has retryCount 1, so the token is refreshed and onRun
                // re-enters with 2, re-sending the same file. A second invalid-token reply posts
                // ERROR.
                if (retryCount<2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new ImageUploadEvent(AppConstants.INVALID_TOKEN, null));
                    }
                } else {
                    EventBus.getDefault().post(new ImageUploadEvent(AppConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new ImageUploadEvent(AppConstants.FAILED, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new ImageUploadEvent(AppConstants.FAILED, null));
        }
    }

    /**
     * Exceptions from building, sending and parsing are caught inside onRun, so they do not reach
     * this hook.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
