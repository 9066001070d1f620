package app.jobs;

import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.ImageUploadEvent;

import com.birbit.android.jobqueue.RetryConstraint;

import java.io.File;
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
 * Job that uploads a JPEG profile image as multipart form data and reports the result as an
 * ImageUploadEvent.
 */
public class UploadProfileImageJob extends BaseJob {

    private static final String TAG = "lb";

    private final String filePath;

    private int retryCount;

    private final int sequence;

    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    public UploadProfileImageJob(String filePath) {
        this.sequence = instanceCounter.incrementAndGet();

        this.filePath = filePath;
    }

    @Override
    public void l() {
        //do nothing
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        //do nothing
    }

    @Override
    public void n() throws Throwable {
        // Unlike the other jobs, the retry count is bumped before the staleness check, so even a
        // stale run counts an attempt.
        retryCount++;

        if(sequence!=instanceCounter.get()) return;

        try {

            TimeUnit to = TimeUnit.SECONDS;
            a0_2 mClient = new a0_2.a_2()
                    .d(60, to)
                    .O(60, to)
                    .I(60, to)
                    .c();

            String url = AppConstants.BASE_URL + AppConstants.UPDATE_PROFILE_IMAGE_API;

            SharedPreferences sharedPreferences = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, 0);

            y_2 MEDIA_TYPE_MARKDOWN = y_2.g("image/jpeg");
            File file = new File(filePath);

            // The part is named user_image and its file name is the stored mobile number plus
            // ".jpg"; with no stored number it is just ".jpg".
            z_2 body = new z_2.a_2()
                    .f(z_2.l)
                    .b("user_image", sharedPreferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + ".jpg", d0_2.c(MEDIA_TYPE_MARKDOWN, file))
                    .e();

            c0_2 request = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .k(body)
                    .s(url)
                    .b();

            // The response is parsed as it arrives, with no CryptoUtils.i step and no
            // unavailable-marker check.
            String responseJSONString = mClient.b(request).i().a().E();

            JSONObject responseObject = new JSONObject(responseJSONString);

            if (responseObject.has("status") && responseObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                // On success the "data" field is passed on unchanged; a missing field throws and
                // is reported as FAILED.
                String data = responseObject.getString("data");
                c_2.c().l(new ImageUploadEvent(AppConstants.SUCCESS, data));
            } else if (responseObject.has("error") && responseObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                // One refresh-and-retry is allowed; the second attempt reaches 2 and reports
                // ERROR.
                if (retryCount<2) {
                    if (refreshAuthToken() != null && refreshAuthToken().c().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        n();
                    } else {
                        c_2.c().l(new ImageUploadEvent(AppConstants.INVALID_TOKEN, null));
                    }
                } else {
                    c_2.c().l(new ImageUploadEvent(AppConstants.ERROR, null));
                }
            } else {
                c_2.c().l(new ImageUploadEvent(AppConstants.FAILED, null));
            }
        } catch (Exception e) {
            // Any failure, including a missing file or network error, is reported as FAILED.
            c_2.c().l(new ImageUploadEvent(AppConstants.FAILED, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
