package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.events.LoanImageUploadEvent;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;
import wg.z_2;

/**
 * Upload image
 */
public class SelfieUploadJob extends BaseJob {

    /**
     * Uploads a JPEG as the multipart part named file. The outcome is a LoanImageUploadEvent
     * posted to c_2.c().l.
     */
    private final static String TAG = "b";

    /**
     * Shared by all instances, so only the latest job uploads.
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

        // Unlike the other jobs, the counter goes up before the sequence check, so a superseded
        // job still counts a run.
        retryCount++;

        // a newer job of this type supersedes this one
        if (sequenceId != instanceCounter.get()) {
            return;
        }

        try {
            a0_2 client = new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            String requestURL = AppConstants.BASE_URL + AppConstants.ADD_ACCOUNT_SELFIE_UPLOAD;
            String responseString, responseStatus;

            SharedPreferences sharedPreferences = b().getSharedPreferences(AppConstants
                            .PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            y_2 MEDIA_TYPE_JPEG = y_2.g("image/jpeg");

            z_2 requestBody = new z_2.a_2()
                    .f(z_2.l)
                    .b("file", fileName, d0_2.c(MEDIA_TYPE_JPEG, new File(filePath)))
                    .e();

            c0_2 request = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION,
                            sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .k(requestBody)
                    .s(requestURL)
                    .b();

            responseString = client.b(request).i().a().E();

            JSONObject json = new JSONObject(responseString);

            //success
            if (json.has("status") && json.getString("status").equalsIgnoreCase(AppConstants
                    .SUCCESS)) {
                // On success the data field is forwarded as the event detail.
                responseStatus = json.getString("data");
                c_2.c().l(new LoanImageUploadEvent(AppConstants.SUCCESS, responseStatus, 0));
            } else {
                //invalid access token
                if (json.has("error") && json.getString("error").equalsIgnoreCase(AppConstants
                        .INVALID_TOKEN)) {
                    // Only one refresh-and-rerun is allowed. A second token error ends in ERROR.
                    if (retryCount < 2) {
                        if (refreshAuthToken() != null && refreshAuthToken().getStatus()
                                .equalsIgnoreCase(AppConstants.SUCCESS)) {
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

        } catch (Exception ex) {
            // Every exception is reported as FAILED, including a missing file, a timeout or bad
            // JSON. There is no separate timeout key here.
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
