/*
 * Uploads an image file as a multipart form to the EWA upload endpoint and posts a
 * LoanImageUploadEvent holding a status, the server's data string on success, and the request code
 * so subscribers can match the reply to the caller. Each job records its id under its request code
 * in a static map, and a job runs only while it is still the newest for that code, so jobs with
 * different codes run independently. The reply is parsed as plain JSON, with no decryption or
 * unavailable check. An invalid-token reply gets one token refresh and re-run; other server errors
 * and exceptions post FAILED.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.LoanImageUploadEvent;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class UploadEwaImageJob extends BaseJob {

    private final int instanceId;
    private static final String TAG = UploadEwaImageJob.class.getSimpleName();
    private final String filePath;
    private final int requestCode;
    /**
     * Counts onRun calls on this instance; the test retryCount < 2 allows one refresh.
     */
    private int retryCount;
    /**
     * Gives every job of this class a distinct id, which the map below records per request code.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /** Newest instance id created for each request code. */
    private static final ConcurrentHashMap<Integer, Integer> latestIdByRequestCode = new ConcurrentHashMap<>();

    public UploadEwaImageJob(String filePath, int requestCode) {
        instanceId = instanceCounter.incrementAndGet();
        // Overwrites any earlier id for the same code; for example, jobs created as (code 1, id
        // 5), (code 2, id 6) and (code 1, id 7) leave the map at 1 to 7 and 2 to 6, so job 5 is
        // skipped while jobs 6 and 7 upload.
        latestIdByRequestCode.put(requestCode, instanceId);
        this.filePath = filePath;
        this.requestCode = requestCode;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Counted before the guard, so a skipped job still increments its own count; for a job
        // that runs, the first pass makes it 1 and the re-run after a refresh makes it 2.
        retryCount++;
        // Only the most recently created job of this type for its request code does its work
        Integer latestId = latestIdByRequestCode.get(requestCode);
        // The stored Integer is unboxed for the comparison with this job's id.
        if (latestId != null && latestId != instanceId) {
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS).build();

            String url = AppConstants.BASE_URL + AppConstants.GET_EWA_UPLOAD_IMAGE;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
 
            // Every upload is labelled image/jpeg, whatever the file's actual format.
            final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("image/jpeg");
            // The file is read when the request is sent; a missing or unreadable file throws
            // during execute and is reported as FAILED.
            final java.io.File file = new java.io.File(filePath);
            // The part's filename is the stored mobile number with "-ewa" appended, independent of
            // the local file's name.
            final String TITLE = sharedPreferences.getString(AppConstants.USER_MOBILE_NUMBER, "") +"-ewa";

            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", TITLE,
                            RequestBody.create(MEDIA_TYPE_MARKDOWN, file))
                    .build();

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(url).build();

            // Blocking call; the body is used as JSON text directly.
            String result = client.newCall(request).execute().body().string();
            // A non-JSON reply throws here and is reported as FAILED by the outer catch.
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("status") &&
                    jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

               // On success the data field is read as a string and passed on with the request
               // code.
               String new_side_case_object_name = jsonObject.getString("data");

                EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants.SUCCESS,
                        new_side_case_object_name, requestCode));
            } else {
                // Errors other than an invalid token post FAILED, while an invalid token that
                // persists after one refresh posts ERROR.
                if(jsonObject.has("error") &&
                        jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    if(retryCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        // A null refresh result or a non-success refresh status is reported as
                        // INVALID_TOKEN for this request code.
                        if(refreshResult == null ||
                                !refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            EventBus.getDefault().post(
                                    new LoanImageUploadEvent(AppConstants.INVALID_TOKEN, null, requestCode));
                        } else
                            onRun();
                    } else
                        EventBus.getDefault().post(
                                new LoanImageUploadEvent(AppConstants.ERROR, null, requestCode));
                } else
                    EventBus.getDefault().post(
                            new LoanImageUploadEvent(AppConstants.FAILED, null, requestCode));
            }
        } catch (Exception e) {
            // Covers failures in building the request, reading the file, the network call and JSON
            // parsing.
            EventBus.getDefault().post(
                    new LoanImageUploadEvent(AppConstants.FAILED, null, requestCode));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable,
                                                     int runCount, int maxRunCount) {
        // onRun turns every Exception in its body into a FAILED event.
        return null;
    }
}
