/*
 * Uploads one JPEG file as a multipart form part named file, by PUT with the stored access token,
 * and posts a LoanImageUploadEvent with the outcome. onRun drops the job if a newer instance
 * exists, sends the file read from filePath under fileName, and parses the JSON reply. An
 * invalid-token reply triggers one refresh and a re-entry into onRun. Every exception, including
 * an unreadable file or a non-JSON reply, is reported as FAILED rather than ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.LoanImageUploadEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

/**
 * Upload image
 */
public class SelfieUploadJob extends BaseJob {

    /**
     * Uploads a JPEG as the multipart part named file. The outcome is a LoanImageUploadEvent
     * posted to EventBus.getDefault().post.
     */
    private final static String TAG = "SelfieUploadJob";

    /**
     * Shared by all instances; each constructor bumps it, so only the latest job proceeds in
     * onRun.
     */
    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int sequenceId;
    private final String filePath;
    private final String fileName;

    private int retryCount;

    public SelfieUploadJob(String filePath, String fileName) {
        this.sequenceId = instanceCounter.incrementAndGet();
        this.filePath = filePath;
        this.fileName = fileName;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // retryCount is bumped before the newer-job check here, so a superseded run also counts,
        // though it then returns without posting.
        retryCount++;

        // a newer job of this type supersedes this one
        if (instanceCounter.get() != 0 && sequenceId != instanceCounter.get()) {
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String requestURL = AppConstants.BASE_URL + AppConstants.ADD_ACCOUNT_SELFIE_UPLOAD;
            String responseString, responseStatus;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants
                            .PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName, RequestBody.create(MEDIA_TYPE_JPEG, new File(filePath)))
                    .build();

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(requestBody)
                    .url(requestURL)
                    .build();

            responseString = client.newCall(request).execute().body().string();

            JSONObject json = new JSONObject(responseString);

            //success
            if (json.has("status") && json.getString("status").equalsIgnoreCase(AppConstants
                    .SUCCESS)) {
                // The data field must be present on success; if it is missing, getString throws
                // and the catch posts FAILED instead of SUCCESS.
                responseStatus = json.getString("data");
                EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants.SUCCESS, responseStatus, 0));
            } else {
                //invalid access token
                if (json.has("error") && json.getString("error").equalsIgnoreCase(AppConstants
                        .INVALID_TOKEN)) {
                    // On the first run retryCount is 1, so the token is refreshed and onRun runs
                    // again with retryCount 2; a second INVALID_TOKEN then posts ERROR. A null or
                    // unsuccessful refresh posts INVALID_TOKEN.
                    if (retryCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus()
                                .equalsIgnoreCase(AppConstants.SUCCESS)) {
                            onRun();
                        } else {
                            EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants.INVALID_TOKEN, null, 0));
                        }
                    } else {
                        EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants.ERROR, null, 0));
                    }
                } else {
                    EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants.FAILED, null, 0));
                }
            }

        } catch (Exception ex) {
            // Timeouts, missing files, refresh failures that throw and malformed replies all end
            // here with the same FAILED key, and nothing is logged.
            EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants.FAILED, null, 0));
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
