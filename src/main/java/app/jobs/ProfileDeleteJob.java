/*
 * Asks the server to delete the profile with the given id by POSTing {"id": profileId} as JSON,
 * then decrypts the reply and reports the outcome as a SimpleLabel on the default EventBus. The
 * request body is sent as plain JSON while the reply is decrypted before any check. An
 * invalid-token reply gets one token refresh and a rerun of onRun; other outcomes post the
 * received status or the INVALID_TOKEN, TEMPORARILY_UNAVAILABLE or ERROR label, and an outer
 * failure posts a null label.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.SimpleLabel;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ProfileDeleteJob extends BaseJob {
    private static final String TAG = "ProfileDeleteJob";
    /**
     * Shared by all instances; each construction increments it, so it holds the number of the
     * newest instance.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobNumber = jobCounter.incrementAndGet();
    private final int profileId;
    /**
     * Counts onRun calls on this instance, including the rerun after a token refresh, to limit
     * refreshing to one attempt.
     */
    private int retryCount;

    public ProfileDeleteJob(int profileId) {
        super();

        this.profileId = profileId;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception inside its request, so only a non-Exception Throwable can
        // get here.
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the newest instance sends the delete: with jobs #1 and #2 created the counter reads
        // 2, so #1 returns without posting anything.
        if (jobCounter.get() != 0 && this.jobNumber != jobCounter.get()) {
            return;
        }

        retryCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_DELETE_PROFILE_JOB;

            MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // A missing token becomes an empty string, so the request still goes out, with an
            // empty Authorization header.
            String accessToken = prefs.getString(AppConstants.ACCESS_TOKEN, "");

            JSONObject json = new JSONObject();
            // The id is sent as a JSON number.
            json.put("id", profileId);

            RequestBody requestBody = RequestBody.create(jsonMediaType, json.toString());
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, accessToken)
                    .post(requestBody)
                    .url(url)
                    .build();
            String responseBody = client.newCall(request).execute().body().string();
            // The reply is encrypted; every check below works on the decrypted text.
            String decrypted = CryptoUtils.decrypt(responseBody);

            if(decrypted != null) {
                // A reply containing the unavailability marker anywhere is reported as
                // TEMPORARILY_UNAVAILABLE without parsing.
                if(!decrypted.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject obj = new JSONObject(decrypted);
                        if (obj.has("status") && obj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // Posted as received, so the label's case may differ from
                            // AppConstants.SUCCESS.
                            String status = obj.getString("status");
                            EventBus.getDefault().post(new SimpleLabel(status));
                        } else if(obj.has("error") && obj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // The first run has retryCount 1, so one refresh is tried and onRun
                            // repeats with retryCount 2; a second invalid-token reply then posts
                            // ERROR.
                            if(retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun repeats the whole request and posts its own label;
                                    // it returns early if another job of this class was created
                                    // meanwhile.
                                    onRun();
                                } else {
                                    String responseString = AppConstants.INVALID_TOKEN;
                                    EventBus.getDefault().post(new SimpleLabel(responseString));
                                }
                            } else {
                                String responseString = AppConstants.ERROR;
                                EventBus.getDefault().post(new SimpleLabel(responseString));
                            }
                        } else {
                            // unexpected response
                            String responseString = AppConstants.ERROR;
                            EventBus.getDefault().post(new SimpleLabel(responseString));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        String responseString = AppConstants.ERROR;
                        EventBus.getDefault().post(new SimpleLabel(responseString));
                    }
                } else {
                    String responseString = AppConstants.TEMPORARILY_UNAVAILABLE;
                    EventBus.getDefault().post(new SimpleLabel(responseString));
                }
            } else {
                String responseString = AppConstants.ERROR;
                EventBus.getDefault().post(new SimpleLabel(responseString));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // Unlike the inner failures, an exception here from the network, I/O or decryption
            // posts a label holding null, so subscribers must handle null apart from ERROR.
            EventBus.getDefault().post(new SimpleLabel(null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onAdded() {

    }
}
