package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.LoanImageUploadEvent;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;
import wg.z_2;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Uploads one loan image as multipart form data and posts a LoanImageUploadEvent that carries
 * imageType so listeners can tell which image it belongs to.
 */
public class UploadLoanImageJob extends BaseJob {
    private static final String TAG = "t4";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId = instanceCounter.incrementAndGet();
    private final String filePath;
    private final int imageType;
    private int retryCount;

    public UploadLoanImageJob(String filePath, int imageType) {
        this.filePath = filePath;
        this.imageType = imageType;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Here the counter goes up before the newest-instance check, so even instances that return
        // early count a run.
        retryCount++;
        // Only the most recently created instance does the work
        if (jobId != instanceCounter.get()) {
            return;
        }

        try {

            a0_2 client = new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            String URL = AppConstants.BASE_URL +
                    AppConstants.PUT_LOAN_IMAGE_UPLOAD;

            SharedPreferences prefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            y_2 mediaType = y_2.g("image/jpeg");

            File file = new File(filePath);

            String type = "";
            // Only 1 and 2 are mapped; any other imageType leaves the suffix empty, giving a part
            // name of just "<mobile>-".
            if (imageType == 1) {
                type = "nic";
            } else if (imageType == 2) {
                type = "image";
            }

            // Example: with a stored mobile of 0771234567 and imageType 1, the part filename is
            // "0771234567-nic".
            type = prefs.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + type;

            z_2 requestBody = new z_2.a_2()
                    .f(z_2.l)
                    .b("file", type, d0_2.c(mediaType, file)).e();

            c0_2 request = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .k(requestBody)
                    .s(URL)
                    .b();

            // Reading response
            String body = client.b(request).i().a().E();

            // Converting response body to JSONObject
            JSONObject jsonResponse = new JSONObject(body);

            // A null body or non-JSON body throws when it is parsed and ends in FAILED, not ERROR.
            if (jsonResponse.has("status") && jsonResponse.getString("status")
                    .equalsIgnoreCase(AppConstants.SUCCESS)) {
                String filename = jsonResponse.getString("data");
                c_2.c()
                        .l(new LoanImageUploadEvent(AppConstants.SUCCESS, filename, imageType));
            } else {
                // If token has been expired
                if (jsonResponse.has("error")
                        && jsonResponse.getString("error").equalsIgnoreCase(AppConstants
                        .INVALID_TOKEN)) {
                    // This allows one token refresh: the first run has retryCount 1, and the
                    // recursive run has 2, which posts ERROR instead.
                    if (retryCount < 2) {
                        if (refreshAuthToken() != null && refreshAuthToken().getStatus()
                                .equalsIgnoreCase(AppConstants.SUCCESS)) {
                            onRun();
                        } else {
                            c_2.c().l(new LoanImageUploadEvent(AppConstants.INVALID_TOKEN, null, imageType));
                        }
                    } else {
                        c_2.c().l(new LoanImageUploadEvent(AppConstants
                                .ERROR, null, imageType));
                    }
                } else {
                    // Every other server refusal is reported as FAILED; ERROR is used only when
                    // the refresh limit is reached.
                    c_2.c().l(new LoanImageUploadEvent(AppConstants
                            .FAILED, null, imageType));
                }
            }
        } catch (Exception e) {
            c_2.c().l(new LoanImageUploadEvent(AppConstants
                    .FAILED, null, imageType));

        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int
            maxRunCount) {
        return null;
    }
}
