/*
 * Sets a new password using a temporary one and reports the server reply as a NamePair event. The
 * temporary password, new password and mobile number are each encrypted and sent as JSON without
 * an Authorization header, and the reply is parsed without decryption. A reply with a status is
 * forwarded with its data, and an INVALID_TOKEN error triggers one token refresh and a rerun.
 * Anything else posts a pair with a null status. Only the newest constructed instance does the
 * work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamePair;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

public class ResetPasswordJob extends BaseJob {

    private static final String TAG                  = "ResetPasswordJob";
    private final String tempPassword, newPassword, mobileNumber;
    private int attempts;

    private static final AtomicInteger  counter = new AtomicInteger(0);
    private final int                   serial = counter.incrementAndGet();

    public ResetPasswordJob(String tempPassword, String newPassword, String mobileNumber) {
        this.tempPassword   = tempPassword;
        this.newPassword    = newPassword;
        this.mobileNumber   = mobileNumber;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int retryCount, Throwable throwable) {

    }


    @Override
    public void onRun() throws Throwable {
        // Example: with serials 1 and 2 built, job 1 sees counter 2 and returns without posting an
        // event.
        if (counter.get() != 0 && serial != counter.get()) {
            return;
        }
        // Incremented before the request, so the rerun after a refresh sees 2 and cannot refresh
        // again.
        attempts++;

        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = BASE_URL + POST_RESET_FORGOT_PASSWORD;
            MediaType MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

            //Reading the push token from Shared Preferences
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String accessToken                  = sharedPreferences.getString(PUSH_TOKEN_ID, "");

            //Building the json body for the request
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("tempPassword", String.valueOf(CryptoUtils.encrypt(tempPassword)));
            jsonBody.put("newPassword", String.valueOf(CryptoUtils.encrypt(newPassword)));
            jsonBody.put("mobileNumber", String.valueOf(CryptoUtils.encrypt(mobileNumber)));
            RequestBody requestBody = RequestBody.create(MEDIA_TYPE, jsonBody.toString());

            /**
             * Main network call goes here.
             * -------------------------------------------------------------------------------------------------------- */
            Request request = new Request.Builder().post(requestBody).url(url).build();
            String responseWithTemporaryPassword = httpClient.newCall(request).execute().body().string();
            String responseString                = responseWithTemporaryPassword;

            // Checked before parsing. This is the one outcome that posts the
            // TEMPORARILY_UNAVAILABLE status itself rather than ERROR.
            if (responseString.contains(TEMPORARILY_UNAVAILABLE))
                EventBus.getDefault().post(new NamePair(TEMPORARILY_UNAVAILABLE, null));
            else {
                JSONObject jsonRootObject = new JSONObject(responseString);     //Converting the response in JSON

                // A reply with a status must also carry data, or getString throws and the catch
                // posts a null pair. Status and data are forwarded unchanged, so success and
                // server errors share this one event.
                if (jsonRootObject.has("status")) {
                    String status      = jsonRootObject.getString("status");
                    String data        = jsonRootObject.getString("data");
                    EventBus.getDefault().post(new NamePair(status, data));
                } else if (jsonRootObject.has("error") && jsonRootObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                    // Refresh the auth token and run the job again, at most once
                    if (attempts < 2) {
                        // A null result or a non-success status posts INVALID_TOKEN. Only a
                        // successful refresh reruns onRun, and the rerun posts the event instead
                        // of this run.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                            onRun();
                            return;
                        } else
                            EventBus.getDefault().post(new NamePair(INVALID_TOKEN, null));
                    } else
                        EventBus.getDefault().post(new NamePair(ERROR, null));
                }
                else
                EventBus.getDefault().post(new NamePair(null, null));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Covers network, encryption and parsing failures; a null status marks a call that
            // gave no usable reply.
            EventBus.getDefault().post(new NamePair(null, null));
        }
    }

    @Override
    protected RetryConstraint       shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // No RetryConstraint is given; onRun reports every caught Exception as an event.
        return null;
    }
}
