/*
 * Uploads a loan-related image file to the server as a multipart PUT and reports the stored
 * filename or a failure through LoanImageUploadEvent, tagged with the image type. Jobs are
 * superseded per image type: the constructor records each new job as the latest for its type in a
 * shared map, and onRun returns early in any older job of that type. An expired token is refreshed
 * once and onRun runs again; other failures, including any Exception, end in FAILED, or ERROR when
 * the token is rejected again after a refresh.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.LoanImageUploadEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class UploadLoanImageJob extends BaseJob {
    private static final String TAG = "UploadLoanImageJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Keyed by imageType, with the id of the newest job constructed for that type as the value.
     * Example: A (type 1, id 1), B (type 2, id 2) and C (type 1, id 3) are created; when they run,
     * A returns while B and C both upload.
     */
    private static final Map<Integer, Integer> latestJobIdByType = new ConcurrentHashMap<>();
    private final int jobId = instanceCounter.incrementAndGet();
    private final String filePath;
    private final int imageType;
    private int retryCount;

    public UploadLoanImageJob(String filePath, int imageType) {
        this.filePath = filePath;
        this.imageType = imageType;
        // Registering in the constructor, not in onAdded or onRun, means the newest created job
        // wins even if an older one runs first.
        latestJobIdByType.put(imageType, jobId);
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Counted before the supersede check, so the recursive call after a token refresh raises
        // it to 2 and the refresh happens at most once.
        retryCount++;
        // Only the most recently created instance for this imageType does the work
        Integer latestJobId = latestJobIdByType.get(imageType);
        // latestJobId is unboxed because jobId is an int, so the ids are compared by value rather
        // than by object identity.
        if (latestJobId != null && latestJobId != jobId) {
            return;
        }

        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String URL = AppConstants.BASE_URL +
                    AppConstants.PUT_LOAN_IMAGE_UPLOAD;

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            MediaType mediaType = MediaType.parse("image/jpeg");

            File file = new File(filePath);

            String type = "";
            // Example: a stored mobile number of 555 gives the part filename "555-nic" for
            // imageType 1, "555-image" for imageType 2, and "555-" for any other type.
            if (imageType == 1) {
                type = "nic";
            } else if (imageType == 2) {
                type = "image";
            }

            // If no mobile number is stored, the name starts with a bare hyphen, such as "-nic".
            type = prefs.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + type;

            // The file is sent under the form field "file" as image/jpeg; a missing or unreadable
            // file makes the request throw, which ends in FAILED.
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", type, RequestBody.create(mediaType, file)).build();

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(requestBody)
                    .url(URL)
                    .build();

            // Reading response
            String body = client.newCall(request).execute().body().string();

            // Converting response body to JSONObject
            JSONObject jsonResponse = new JSONObject(body);

            // The reply is parsed with no outage check, so a non-JSON reply throws and ends as
            // FAILED. On success, the data field holds the filename the server stored.
            if (jsonResponse.has("status") && jsonResponse.getString("status")
                    .equalsIgnoreCase(AppConstants.SUCCESS)) {
                String filename = jsonResponse.getString("data");
                EventBus.getDefault()
                        .post(new LoanImageUploadEvent(AppConstants.SUCCESS, filename, imageType));
            } else {
                // If token has been expired
                if (jsonResponse.has("error")
                        && jsonResponse.getString("error").equalsIgnoreCase(AppConstants
                        .INVALID_TOKEN)) {
                    // Trace: the first run has retryCount 1, so the token is refreshed and onRun
                    // runs again with retryCount 2; a second invalid-token reply then posts ERROR
                    // instead of refreshing again.
                    if (retryCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus()
                                .equalsIgnoreCase(AppConstants.SUCCESS)) {
                            onRun();
                        } else {
                            EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants.INVALID_TOKEN, null, imageType));
                        }
                    } else {
                        EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants
                                .ERROR, null, imageType));
                    }
                } else {
                    // Any other unsuccessful reply is FAILED, the same status used for exceptions,
                    // while ERROR is kept for a token still rejected after the refresh.
                    EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants
                            .FAILED, null, imageType));
                }
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants
                    .FAILED, null, imageType));

        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int
            maxRunCount) {
        return null;
    }
}
