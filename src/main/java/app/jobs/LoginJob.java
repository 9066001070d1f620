/*
 * Signs a user in against the OAuth token endpoint with a form POST whose username, password,
 * device ID and OTP are each encrypted with CryptoUtils, then posts an AuthWebJobCompletedEvent
 * with the tokens and account dates on the default EventBus. The reply is parsed as plain JSON
 * without decryption. It sends no authorization header and has no refresh-and-rerun step, so a
 * failure is reported once as ERROR or TEMPORARILY_UNAVAILABLE.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthWebJobCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.FormBody;

public class LoginJob extends Job {
    /**
     * Each construction increments it; ticket is at least 1 and sequence is never smaller, so the
     * check in onRun() needs no zero test and a job runs only if no later LoginJob was
     * constructed.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final int ticket = sequence.incrementAndGet();
    private static final String TAG = "LoginJob";
    private final String username;
    private final String password;
    private final String otp;
    private final Boolean useOtp;
    private final String key;

    /**
     * The arguments are stored as given. useOtp is a boxed Boolean, so a null value throws when
     * onRun() tests it, and that lands in the catch as an ERROR event.
     */
    public LoginJob(String username, String password, Boolean useOtp, String otp, String key) {
        // Priority 1, and the queue holds the job until a network is available; without persist()
        // the queued job is kept only in memory.
        super(new Params(1).requireNetwork());
        this.username = username;
        this.password = password;
        this.otp = otp;
        this.useOtp = useOtp;
        this.key = key;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does the work
        if (ticket != sequence.get()) return;

        try {
            OkHttpClient client = new OkHttpClient();
            String url = AppConstants.BASE_URL + AppConstants.OAUTH_TOKEN_API;
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");
            String encryptedUsername = CryptoUtils.encrypt(username);
            String encryptedPassword = CryptoUtils.encrypt(password);
            String encryptedDeviceId = CryptoUtils.encrypt(deviceId);
            // The OTP is encrypted on every run, but it is sent only in the OTP form.
            String encryptedOtp = CryptoUtils.encrypt(otp);
            FormBody formBody = new FormBody.Builder().build();

            // Without OTP the form carries screen=otp and no otp or key fields; with OTP it
            // carries screen=password, the encrypted otp and the key exactly as given,
            // unencrypted.
            if (!useOtp) {
                formBody = new FormBody.Builder()
                        .add("u", encryptedUsername)
                        .add("p", encryptedPassword)
                        .add("client_id", "mobile_api_client")
                        .add("grant_type", "password")
                        .add("app", "pm")
                        .add("screen", "otp")
                        .add("device_id", encryptedDeviceId)
                        .add("version", "v2")
                        .build();
            } else {
                formBody = new FormBody.Builder()
                        .add("u", encryptedUsername)
                        .add("p", encryptedPassword)
                        .add("client_id", "mobile_api_client")
                        .add("grant_type", "password")
                        .add("app", "pm")
                        .add("screen", "password")
                        .add("device_id", encryptedDeviceId)
                        .add("otp", encryptedOtp)
                        .add("key", key)
                        .add("version", "v2")
                        .build();
            }

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .post(formBody)
                    .url(url)
                    .build();

            String result = client.newCall(request).execute().body().string();

            // The marker check runs on the raw text before parsing, so a reply containing it
            // anywhere is reported as TEMPORARILY_UNAVAILABLE.
            if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new AuthWebJobCompletedEvent(null, null, null, null, null, AppConstants.TEMPORARILY_UNAVAILABLE, "", 0, 0));
                return;
            }
            JSONObject object = new JSONObject(result);
            // access_token marks success; token_type, refresh_token, expires_in and scope are then
            // required, and if one is missing getString or getInt throws and the catch posts ERROR
            // rather than a partial event.
            if (object.has("access_token")) {
                String accessToken = object.getString("access_token");
                String tokenType = object.getString("token_type");
                String refreshToken = object.getString("refresh_token");
                Integer expiresIn = object.getInt("expires_in");
                String scope = object.getString("scope");

                // userId and the two dates are optional: an absent field or a JSON null gives an
                // empty string or 0.
                String userId = object.has("userId") && !object.isNull("userId") ?
                        object.getString("userId") : "";

                long registeredDate = object.has("registeredDate") && !object.isNull("registeredDate") ?
                        object.getLong("registeredDate") : 0;

                long lastLoginDate = object.has("lastLoginDate") && !object.isNull("lastLoginDate") ?
                        object.getLong("lastLoginDate") : 0;

                EventBus.getDefault().post(new AuthWebJobCompletedEvent(accessToken, tokenType, refreshToken, expiresIn, scope, AppConstants.SUCCESS, userId, registeredDate, lastLoginDate));
            } else {
                // Valid JSON without access_token, such as an error object, is reported as ERROR.
                EventBus.getDefault().post(new AuthWebJobCompletedEvent(null, null, null, null, null, AppConstants.ERROR, "", 0, 0));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Non-JSON replies, network failures and a null useOtp all end here as ERROR with
            // empty token fields.
            EventBus.getDefault().post(new AuthWebJobCompletedEvent(null, null, null, null, null, AppConstants.ERROR, "", 0, 0));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returning null leaves the retry decision to the job queue library. Failures are caught
        // inside onRun(), so this is reached only by throwables that are not Exceptions.
        return null;
    }
}
