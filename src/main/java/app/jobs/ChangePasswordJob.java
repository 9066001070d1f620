/*
 * Sends the user's current and new password, each encrypted with CryptoUtils, to the
 * change-password endpoint and reports the result by posting a NameValue event on the default
 * EventBus rather than returning it. A static counter shared by every instance lets only the most
 * recently constructed job send anything; older queued instances return with no request and no
 * event. An invalid-token reply leads to one token refresh through BaseJob and a nested rerun, and
 * retryCount stops a second refresh.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NameValue;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.INVALID_TOKEN;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.POST_CHANGE_PASSWORD;
import static app.config.AppConstants.PUSH_TOKEN_ID;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class ChangePasswordJob extends BaseJob {
    /**
     * Sequence number taken from runCounter at construction; onRun compares it with the counter's
     * current value to tell whether a newer job exists.
     */
    private final int jobRunId;
    private int retryCount;
    private final String currentPassword;
    private final String newPassword;

    private static final String TAG = "ChangePasswordJob";
    /**
     * Static, so it is shared by all instances of this class but kept apart from the counters in
     * the other job classes.
     */
    private static final AtomicInteger runCounter = new AtomicInteger(0);

    public ChangePasswordJob(String currentPassword, String newPassword) {
        super();
        // Required i run always only the latest job, previous pending jobs will be ignored
        jobRunId = runCounter.incrementAndGet();
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    @Override
    public void onAdded() {

    }

    /**
     * Example: constructing three jobs gives ids 1, 2 and 3 and leaves the counter at 3, so jobs 1
     * and 2 return at the check below without posting anything and only job 3 reaches the server.
     */
    @Override
    public void onRun() throws Throwable {
        // Run only the latest job, ignore previous pending jobs
        if (runCounter.get() != 0 && jobRunId != runCounter.get()) return;
        // Trace: the first run sets this to 1; an invalid-token reply passes 1 < 2, refreshes and
        // calls onRun, which sets it to 2; a second invalid-token reply then fails 2 < 2 and posts
        // ERROR.
        retryCount++;

        try {

            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS).build();

            // set url
            String mUrl = BASE_URL + POST_CHANGE_PASSWORD;
            //prepare json
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            prefs.getString(PUSH_TOKEN_ID, "");

            String strJson = "{"
                    + "\"currentPassword\":\"" + CryptoUtils.encrypt(currentPassword) + "\","
                    + "\"newPassword\":\"" + CryptoUtils.encrypt(newPassword) + "\""
                    + "}";
            RequestBody body = RequestBody.create(JSON, strJson);

            String accessToken = prefs.getString(ACCESS_TOKEN, "");
            Request httpRequest = new Request.Builder()
                    .addHeader(AUTHORIZATION, accessToken)
                    .post(body).url(mUrl).build();

            // The HTTP status code is not checked; the body text alone decides the event, and a
            // missing body or a network failure ends in the outer catch as NameValue(null, null).
            String resString = client.newCall(httpRequest).execute().body().string();
            // check whether response is temporarily unavailable
            if (!resString.contains(TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject jsonObj = new JSONObject(resString);
                    //get status
                    if (jsonObj.has("status")) {
                        // Any status, success or not, is forwarded with its data for the
                        // subscriber to judge; a reply with a status but no data key makes
                        // getString throw, and the catch below posts NameValue(null, null).
                        String status = jsonObj.getString("status");
                        String data = jsonObj.getString("data");
                        EventBus.getDefault().post(new NameValue(status, data));
                    } else if (jsonObj.has("error") && jsonObj.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                        if (retryCount < 2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                // The nested call rechecks the run counter and reads ACCESS_TOKEN
                                // again, so it sends the token stored after the refresh; if a
                                // newer job was constructed meanwhile it returns and this job
                                // posts nothing.
                                onRun(); // rerun to make action with the new access token
                            } else {
                                EventBus.getDefault().post(new NameValue(INVALID_TOKEN, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NameValue(ERROR, null));
                        }
                    } else {
                        EventBus.getDefault().post(new NameValue(null, null));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NameValue(null, null));
                }

            } else {
                EventBus.getDefault().post(new NameValue(TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new NameValue(null, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        // Because onRun catches every Exception itself, a throwable reaching this method can only
        // be one that is not an Exception, such as an Error.
        return null;
    }
}
