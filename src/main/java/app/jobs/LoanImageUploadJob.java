/*
 * Uploads one loan document image from a local path as a multipart PUT and posts a
 * LoanImageUploadEvent with the outcome. The form part is named from the stored mobile number and
 * the image kind. Each event carries imageType, so subscribers can tell which upload finished, and
 * a success event also carries the name the server returned. A shared static counter lets only the
 * newest instance upload. An INVALID_TOKEN reply triggers one token refresh and a re-entry into
 * onRun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.events.AuthRefreshCompletedEvent;
import app.events.LoanImageUploadEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static app.config.AppConstants.*;

public class LoanImageUploadJob extends BaseJob {
    private static final String TAG = "LoanImageUploadJob";
    /**
     * Holds the counter value after incrementing; it is compared with the shared counter on each
     * run.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Shared by every instance; its value is the newest instance's id.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final String imagePath;
    /**
     * Values 1 to 4 select the document kind in the file name; the value is echoed back unchanged
     * in every event.
     */
    private final int imageType;
    /**
     * Bounds the token refresh to one, since the re-entry into onRun increments it to 2.
     */
    private int attempts;

    public LoanImageUploadJob(String imagePath, int imageType) {
        super();
        this.imagePath = imagePath;
        this.imageType = imageType;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int currentRunCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Here the attempt is counted before the guard, so even an instance that is skipped
        // increments it.
        attempts++;
        // Only the most recently created instance performs the upload
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get())
            return;
        try {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url = BASE_URL + PUT_LOAN_IMAGE_UPLOAD;
            // The URL and the local image path are written to the debug log on every run.
            Log.d(LoanImageUploadJob.TAG, "PUT_LOAN_IMAGE_UPLOAD url: " + url);
            Log.d(LoanImageUploadJob.TAG, "PUT_LOAN_IMAGE_UPLOAD image: " + imagePath);
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType mediaType = MediaType.parse("image/jpeg");
            // A missing or unreadable file raises an exception once the request body is written
            // during execute, which posts FAILED.
            File imageFile = new File(imagePath);
            String type = "";
            // Any imageType outside 1 to 4 leaves type empty, so the file name ends in a bare
            // hyphen.
            if (imageType == 1)
                type = "nic_front";
            else if (imageType == 2)
                type = "nic_back";
            else if (imageType == 3)
                type = "selfie";
            else if (imageType == 4)
                type = "address";
            // For a stored number N and imageType 3 the part is named N-selfie; with no stored
            // number it becomes -selfie.
            String fileName = sharedPreferences.getString(USER_MOBILE_NUMBER, "") + "-" + type;
            // A single form part named file is sent, always declared as image/jpeg.
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName,
                            RequestBody.create(mediaType, imageFile))
                    .build();
            Request request = new Request.Builder()
                    .header(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""))
                    .put(requestBody)
                    .url(url)
                    .build();

            // The reply is logged and parsed directly as JSON; any exception from the call, the
            // body read or parsing posts FAILED.
            String decryptedText = okHttpClient.newCall(request).execute().body().string();
            Log.d(LoanImageUploadJob.TAG, "PUT_LOAN_IMAGE_UPLOAD result: " + decryptedText);

            JSONObject jsonObject = new JSONObject(decryptedText);
            // On success, data holds the image name the server assigned, which is passed on to
            // subscribers.
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                String imageName = jsonObject.getString("data");
                EventBus.getDefault().post(new LoanImageUploadEvent(SUCCESS, imageName, imageType));
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                // Retry once after a successful token refresh
                if (attempts < 2) {
                    // A null or failed refresh posts INVALID_TOKEN; a second INVALID_TOKEN after
                    // the retry posts ERROR.
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS))
                        onRun();
                    else
                        EventBus.getDefault().post(new LoanImageUploadEvent(INVALID_TOKEN, null, imageType));
                } else
                    EventBus.getDefault().post(new LoanImageUploadEvent(ERROR, null, imageType));
            } else
                EventBus.getDefault().post(new LoanImageUploadEvent(FAILED, null, imageType));
        } catch (Exception x) {
            // Exceptions are reported as FAILED rather than ERROR, and are not logged.
            EventBus.getDefault().post(new LoanImageUploadEvent(FAILED, null, imageType));
        }
    }
}
