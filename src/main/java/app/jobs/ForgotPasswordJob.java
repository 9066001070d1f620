/*
 * Sends a password-reset request for a mobile number and reports the outcome as one NameOnly event
 * on the default EventBus. The number is encrypted, URL-encoded into a GET query, and the plain
 * JSON reply is matched against the expected statuses. The event's string is the server's status
 * on success; INVALID_TOKEN or ERROR after a failed token refresh; TEMPORARILY_UNAVAILABLE for an
 * outage; or null for any other reply or exception.
 */
package app.jobs;

import android.content.Context;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NameOnly;

public class ForgotPasswordJob extends BaseJob {

    private static final String TAG = LeaderboardJob.class.getSimpleName();
    /**
     * Shared by all instances of this class and incremented once per construction, so it always
     * holds the id of the most recently built job.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int instanceId;
    /**
     * Counts entries into onRun for this instance, including the re-entry after a token refresh;
     * the refresh branch runs only while this is below 2.
     */
    private int attempts;
    private final String mobileNumber;

    public ForgotPasswordJob(
            String mobileNumber
    ) {
        super();
        instanceId = jobCounter.incrementAndGet();
        this.mobileNumber = mobileNumber;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the newest instance does any work: if jobs with ids 1 and 2 were built, job 1 sees
        // the counter at 2 and returns without posting any event.
        if (jobCounter.get() != 0 && instanceId != jobCounter.get()) return;
        attempts++;
        try{


            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // Encryption comes first and URL encoding second, so whatever characters the cipher
            // text contains are escaped for the query string.
            String urlEncodedMobileNumber = URLEncoder.encode(CryptoUtils.encrypt(mobileNumber), "utf-8");
           
            String url = AppConstants.BASE_URL + AppConstants.GET_REQUEST_FORGOT_PASSWORD + "?mobileNumber=" + urlEncodedMobileNumber;

            getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Unlike the other jobs here, this request carries no Authorization header, and the
            // reply is read as plain text without CryptoUtils.decrypt.
            String responseBody = client.newCall(new okhttp3.Request.Builder()
                    .get()
                    .url(url)
                    .build()).execute().body().string();
			


            // The outage marker is searched in the raw text before JSON parsing, so a non-JSON
            // reply containing it still maps to TEMPORARILY_UNAVAILABLE instead of a parse
            // failure.
            if(!responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                JSONObject rootObj = new JSONObject(responseBody);
                if (rootObj.has("status") && rootObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    String statusCode = rootObj.getString("status");
                    org.greenrobot.eventbus.EventBus.getDefault().post(new NameOnly(statusCode));
                    return;
                }else if (rootObj.has("error") && rootObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    if (attempts < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // The rerun increments attempts to 2, so a second invalid-token reply
                            // posts ERROR instead of refreshing again; it also re-checks the
                            // newest-instance guard.
                            onRun();
                            return;
                        }
                        org.greenrobot.eventbus.EventBus.getDefault().post(new NameOnly(AppConstants.INVALID_TOKEN));
                        return;
                    }
                    org.greenrobot.eventbus.EventBus.getDefault().post(new NameOnly(AppConstants.ERROR));
                    return;
                }
                // A JSON reply that is neither a success nor an invalid-token error ends with a
                // null status.
                org.greenrobot.eventbus.EventBus.getDefault().post(new NameOnly(null));
                return;
            }
            org.greenrobot.eventbus.EventBus.getDefault().post(new NameOnly(AppConstants.TEMPORARILY_UNAVAILABLE));

        }catch (Exception e){
            e.printStackTrace();
            // Network, encryption and JSON errors all land here and post the same null status as
            // an unrecognised reply.
            org.greenrobot.eventbus.EventBus.getDefault().post(new NameOnly(null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so only a Throwable that escapes those catches,
        // such as an Error, reaches this hook.
        return null;
    }
}
