/*
 * Sends the user's password to the lower-security-option endpoint and reports the outcome on the
 * default EventBus as a SecurityOptionEvent. The constructor stamps each job with a number from a
 * class-wide counter. onRun first drops any job that is no longer the newest, then makes one
 * blocking POST with the stored access token and maps the reply to an event. Failures inside onRun
 * are turned into ERROR events rather than thrown.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.SecurityOptionEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

/**
 * LowerSecurityOptionJob - Job to lower/disable a security option
 * <p>
 * Sends request to lower security option level with password confirmation.
 */
public class LowerSecurityOptionJob extends Job {

    private static final String TAG = "LowerSecurityOptionJob";
    /**
     * Shared by all instances; the constructor's incrementAndGet leaves it holding the highest id
     * handed out so far.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final String password;
    private final int requestId;

    public LowerSecurityOptionJob(String password) {
        // Priority 1 with requireNetwork from the job queue's Params, so the queue holds the job
        // until a network is available.
        super(new Params(1).requireNetwork());
        this.requestId = requestCounter.incrementAndGet();
        this.password = password;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        try {
            // Check for stale requests
            if (requestId != requestCounter.get()) {
                // Example: jobs A (id 1) and B (id 2) are built before A runs; A sees the counter
                // at 2 and returns without posting, so only B's result reaches listeners.
                return;
            }

            // Build HTTP client
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String response;
            String endpoint = AppConstants.BASE_URL + AppConstants.POST_LEVEL_DOWN_SECURITY_OPTION;
            // The access token is read from this private preferences file on every run; if none is
            // stored, the Authorization header is sent as an empty string.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Build JSON body with encrypted password
            String jsonBody = "{\"userEnteredPassword\":\"" + CryptoUtils.encrypt(password) + "\"}";
            // Only the password value passes through CryptoUtils.encrypt, and the body is sent as
            // application/json, unlike the other jobs here that encrypt the whole body and send
            // text/plain.
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    jsonBody
            );

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(endpoint)
                    .build();

            // execute() blocks this worker thread until the reply arrives or a 60-second timeout
            // throws, which lands in the outer catch.
            response = httpClient.newCall(request).execute().body().string();

            // The marker is matched anywhere in the raw text before any JSON parsing, so such a
            // reply never reaches the parser.
            if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    String status = responseJson.getString("status");
                    // getString throws when a key is absent, and this runs before the status
                    // check, so a reply lacking "data" posts ERROR through the catch even when
                    // "status" is present.
                    String data = responseJson.getString("data");

                    // On a success status the event carries the server's data and status; any
                    // other status is forwarded with null data.
                    if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        if (data != null && data.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            EventBus.getDefault().post(new SecurityOptionEvent(data, status));
                        } else {
                            EventBus.getDefault().post(new SecurityOptionEvent(data, status));
                        }
                    } else {
                        EventBus.getDefault().post(new SecurityOptionEvent(null, status));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new SecurityOptionEvent(null, AppConstants.ERROR));
                }
            } else {
                EventBus.getDefault().post(new SecurityOptionEvent(null, AppConstants.TEMPORARILY_UNAVAILABLE));
            }
        } catch (Exception e) {
            // Reached by network or timeout failures from execute, since parsing errors are
            // handled by the inner catch.
            EventBus.getDefault().post(new SecurityOptionEvent(null, AppConstants.ERROR));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so only Errors can reach this method.
        return null;
    }
}
