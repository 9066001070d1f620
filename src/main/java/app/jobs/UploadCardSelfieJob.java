package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.events.LoanImageUploadEvent;

import com.birbit.android.jobqueue.RetryConstraint;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;
import wg.z_2;

/**
 * Uploads a card selfie image as multipart form data and posts a LoanImageUploadEvent with the
 * resulting image URL or a failure status.
 */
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

        // Counted before the staleness check, unlike the other jobs, so a skipped run still
        // increments it.
        attemptCount++;

        // Only the most recently created job of this kind does any work
        if(jobId != jobIdCounter.get()) {
            return;
        }

        try{

            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            String url = AppConstants.BASE_URL + "/card/image/upload";
            Log.d(TAG, "POST_UPLOAD_CARD_SELFIE_IMAGE url: " + url);

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            y_2 PHOTO_IMAGE = y_2.g("image/jpeg");
            // The file is read only when the request is sent; a missing path fails there and is
            // reported as FAILED.
            File photo = new File(imagePath);
            // The uploaded part is named after the current time in milliseconds, not the local
            // file name.
            String filename = ""+new Date().getTime();

            z_2 requestBody = new z_2.a_2()
                    .f(z_2.l)
                    .b("file", filename, d0_2.c(PHOTO_IMAGE, photo))
                            .e();

            c0_2 httpRequest = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION,
                            sharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .k(requestBody).s(url).b();

            String result = client.b(httpRequest).i().a().E();

            Log.d(TAG, "POST_UPLOAD_CARD_SELFIE_IMAGE result: " + result);

            JSONObject jsonObject = new JSONObject(result);
            if(jsonObject.has("status")
                    && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                String imageUrl = jsonObject.getString("data");
                c_2.c().l(new LoanImageUploadEvent(AppConstants.SUCCESS, imageUrl, 0));
            } else {
                if(jsonObject.has("error")
                        && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // On an expired token, refresh it once and run the upload again
                    if(attemptCount < 2) {
                        // The refresh call runs twice here, once for the null check and once for
                        // the status.
                        if (refreshAuthToken() != null
                                && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // Runs the upload again in the same job; it passes the staleness check
                            // only if no newer job was created meanwhile.
                            onRun();
                        } else {
                            c_2.c().l(new LoanImageUploadEvent(AppConstants.INVALID_TOKEN, null, 0));
                        }
                    } else {
                        c_2.c().l(new LoanImageUploadEvent(AppConstants.ERROR, null, 0));
                    }
                } else {
                    c_2.c().l(new LoanImageUploadEvent(AppConstants.FAILED, null, 0));
                }

            }

        } catch(Exception e){
            c_2.c().l(new LoanImageUploadEvent(AppConstants.FAILED, null, 0));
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
