/*
 * Uploads an image file as a multipart form with a PUT to the card image endpoint. It then posts a
 * LoanImageUploadEvent on the default EventBus carrying a status, the returned image URL on
 * success, and 0. Only the newest job of this class, checked against a static counter, sends
 * anything. When the server reports an invalid token, onRun calls refreshAuthToken and then calls
 * itself once more; attemptCount, kept on the instance, limits this to a single refresh.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.LoanImageUploadEvent;

import com.birbit.android.jobqueue.RetryConstraint;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

public class UploadCardSelfieJob extends BaseJob {

    private static final String TAG = UploadCardSelfieJob.class.getSimpleName();
    private static final AtomicInteger jobIdCounter = new AtomicInteger(0);
    private final int jobId = jobIdCounter.incrementAndGet();
    private final String imagePath;
    private int attemptCount;

    public UploadCardSelfieJob(String imagePath) {
        super();
        this.imagePath = imagePath;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // This is counted before the newest-job check, so the recursive onRun call below raises it
        // to 2 even if that call then returns early.
        attemptCount++;

        // Only the most recently created job of this kind does any work
        if(jobIdCounter.get() != 0 && jobId != jobIdCounter.get()) {
            return;
        }

        try{

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + "/card/image/upload";
            Log.d(TAG, "POST_UPLOAD_CARD_SELFIE_IMAGE url: " + url);

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            MediaType PHOTO_IMAGE = MediaType.parse("image/jpeg");
            File photo = new File(imagePath);
            // The form part is named with the current time in milliseconds, not the local file
            // name.
            String filename = ""+new Date().getTime();

            // The content type is image/jpeg whatever the file holds. OkHttp reads the file only
            // while writing the body, so a missing file fails during execute and ends in the catch
            // as FAILED.
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", filename, RequestBody.create(PHOTO_IMAGE, photo))
                            .build();

            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(requestBody).url(url).build();

            String result = client.newCall(httpRequest).execute().body().string();

            Log.d(TAG, "POST_UPLOAD_CARD_SELFIE_IMAGE result: " + result);

            JSONObject jsonObject = new JSONObject(result);
            if(jsonObject.has("status")
                    && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                // A successful reply must carry "data"; without it getString throws and the catch
                // posts FAILED instead of SUCCESS.
                String imageUrl = jsonObject.getString("data");
                EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants.SUCCESS, imageUrl, 0));
            } else {
                if(jsonObject.has("error")
                        && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // On an expired token, refresh it once and run the upload again
                    if(attemptCount < 2) {
                        // Trace: the first run has attemptCount 1, so the token is refreshed and
                        // onRun runs again with attemptCount 2. If that run gets the invalid-token
                        // reply too, it posts ERROR instead of refreshing again.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null
                                && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // The nested run posts its own event, so this run posts none. If a
                            // newer job was created in the meantime, the nested run returns at the
                            // id check and no event is posted at all.
                            onRun();
                        } else {
                            // A refresh that returns null, or an event whose status is not
                            // SUCCESS, is reported as INVALID_TOKEN.
                            EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants.INVALID_TOKEN, null, 0));
                        }
                    } else {
                        EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants.ERROR, null, 0));
                    }
                } else {
                    EventBus.getDefault().post(new LoanImageUploadEvent(AppConstants.FAILED, null, 0));
                }

            }

        } catch(Exception e){
            // The exception is not printed here; every exception, including a network error or bad
            // JSON, is reported only as FAILED.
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
