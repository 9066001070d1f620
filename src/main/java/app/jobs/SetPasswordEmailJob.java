/*
 * Sends the user's chosen password, email and security option to the server with a PUT and posts a
 * PasswordSetEvent on the default EventBus. Only the password is encrypted, and the request body
 * is assembled as a JSON string by hand. The reply is parsed as plain JSON, and its status and
 * data are passed on whether or not the status is success. Every event also carries whether a
 * usable email was supplied, computed once in the constructor. Only the most recently created
 * instance sends anything.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.PasswordSetEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class SetPasswordEmailJob extends com.birbit.android.jobqueue.Job {
    private static final AtomicInteger jobCounter;
    private final int jobId;
    private static final String TAG;
    private final String password;
    private final String email;

    private final int securityOption;

    /**
     * True only when the email is non-null, non-empty and not the text "null" in any case. For
     * example, "NULL" gives false and "x" gives true.
     */
    boolean hasEmail;


    public SetPasswordEmailJob(String password, String email, int securityOption) {
        // Priority 1 and requires network; unlike RefreshTokenJob it is not marked for
        // persistence.
        super(new com.birbit.android.jobqueue.Params(1).requireNetwork());
        // The static block at the end of the class runs at class initialization, before any
        // constructor, so the counter already exists here.
        this.jobId = SetPasswordEmailJob.jobCounter.incrementAndGet();
        this.password = password;
        this.email = email;
        this.securityOption = securityOption;
        this.hasEmail = (email !=null && !email.equalsIgnoreCase("") && !email.equalsIgnoreCase("null"));
    }

    public void onAdded() {
    }


    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work
        if (this.jobId != SetPasswordEmailJob.jobCounter.get()) {
            return;
        }
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
            String url = AppConstants.BASE_URL + AppConstants.POST_SET_PASSWORD_AND_EMAIL;
            SharedPreferences preferences = this.getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            // The email goes through JSONObject.quote, which adds quotes and escapes it, and a
            // null email becomes the quoted text "null". The security option is sent as a string,
            // so 2 becomes "2".
            String params = "{\"userEnteredPassword\":\"" + CryptoUtils.encrypt(this.password) + "\",\"email\":" + JSONObject.quote(String.valueOf(this.email)) + ",\"securityOption\":\"" + this.securityOption + "\"}";
            Log.d(SetPasswordEmailJob.TAG, "POST_SET_PASSWORD_AND_EMAIL url: " + url);
            RequestBody body = RequestBody.create(JSON, params);
            // Sent as a PUT, with the stored access token as the Authorization value.
            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).put(body).url(url).build();
            String result = httpClient.newCall(request).execute().body().string();
            if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject jResult = new JSONObject(result);
                    // Both keys are required; a missing one throws and the catch posts ERROR with
                    // null data.
                    String status = jResult.getString("status");
                    String data = jResult.getString("data");
                    if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new PasswordSetEvent(data, status, this.hasEmail));
                        return;
                    }
                    // Non-success replies post the same event shape, carrying the server's own
                    // status and data.
                    EventBus.getDefault().post(new PasswordSetEvent(data, status, this.hasEmail));
                    return;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new PasswordSetEvent(null, AppConstants.ERROR, this.hasEmail));
                    return;
                }
            }
            // A reply containing the temporarily-unavailable text is reported without data.
            EventBus.getDefault().post(new PasswordSetEvent(null, AppConstants.TEMPORARILY_UNAVAILABLE, this.hasEmail));
            return;
        }
        catch (Exception e2) {
            // Network failures post ERROR without printing a stack trace.
            EventBus.getDefault().post(new PasswordSetEvent(null, AppConstants.ERROR, this.hasEmail));
        }
    }

    protected void onCancel(int currentRunCount, Throwable throwable) {
    }

    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int currentRunCount) {
        return null;
    }

    static {
        jobCounter = new AtomicInteger(0);
        TAG = "SetPasswordEmailJob";
    }


}
