/*
 * Exchanges the stored refresh token for a new access and refresh token pair and reports the
 * result as an AuthRefreshCompletedEvent on the default EventBus. onRun posts a form to the OAuth
 * token endpoint and parses the plain JSON reply. On success it saves both tokens to shared
 * preferences before posting; otherwise it posts ERROR or TEMPORARILY_UNAVAILABLE with empty token
 * fields. The saved ACCESS_TOKEN is what the other jobs send as their Authorization header.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RefreshTokenJob extends com.birbit.android.jobqueue.Job {
    /**
     * Only the newest instance runs; older queued refreshes return in onRun() without posting
     * anything.
     */
    private final int jobId = jobCounter.incrementAndGet();
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private static final String TAG = "RefreshTokenJob";

    public RefreshTokenJob() {
        // Priority 1, runs only with network available, and is marked for persistence by the job
        // queue.
        super(new com.birbit.android.jobqueue.Params(1).requireNetwork().persist());
    }

    public void onAdded() {
    }

    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work
        jobCounter.compareAndSet(0, this.jobId);
        if (this.jobId != jobCounter.get()) {
            return;
        }
        try {
            String result = "";
            final OkHttpClient httpClient = new OkHttpClient();
            final String url = AppConstants.BASE_URL + AppConstants.OAUTH_TOKEN_API;
            final SharedPreferences mCashPreferences = this.getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = mCashPreferences.edit();
            final String deviceId = mCashPreferences.getString(AppConstants.DEVICE_ID, "");
            // The device id is encrypted before sending, while the refresh token is sent as stored
            // and is empty if none is saved.
            final String encryptedDeviceId = CryptoUtils.encrypt(deviceId);

            final FormBody body = new FormBody.Builder()
                    .add("refresh_token", mCashPreferences.getString(AppConstants.REFRESH_TOKEN, ""))
                    .add("client_id", "mobile_api_client")
                    .add("grant_type", "refresh_token")
                    .add("app", "pm")
                    .add("device_id", encryptedDeviceId)
                    .add("version", "v2")
                    .build();
            final Request request = new Request.Builder().post(body).url(url).build();
            // Unlike the other jobs, this reply is not decrypted and is parsed directly as JSON.
            result = httpClient.newCall(request).execute().body().string();

            if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                final JSONObject jResult = new JSONObject(result);
                // Both tokens must be present. The remaining fields are read with getters that
                // throw on a missing key, which jumps to the catch and posts ERROR before anything
                // is written to preferences.
                if (jResult.has("access_token") && jResult.has("refresh_token")) {
                    final String accessToken = jResult.getString("access_token");
                    final String tokenType = jResult.getString("token_type");
                    final String refreshToken = jResult.getString("refresh_token");
                    final Integer expiresIn = jResult.getInt("expires_in");
                    final String scope = jResult.getString("scope");
                    final String userId = jResult.getString("userId");
                    final long registeredDate = jResult.getLong("registeredDate");
                    final long lastLoginDate = jResult.getLong("lastLoginDate");
                    // Other jobs send this value unchanged as the Authorization header, so it is
                    // stored as "Bearer " plus the token; for example, abc is saved as "Bearer
                    // abc". The event carries the bare token.
                    editor.putString(AppConstants.ACCESS_TOKEN, "Bearer " + accessToken);
                    editor.putString(AppConstants.REFRESH_TOKEN, refreshToken);
                    // commit writes the new pair synchronously, before the success event is
                    // posted.
                    editor.commit();
                    EventBus.getDefault().post(new AuthRefreshCompletedEvent(AppConstants.SUCCESS, accessToken, tokenType, refreshToken, expiresIn, scope, false, true, userId, registeredDate, lastLoginDate));
                }
                else {
                    // Reached when the reply lacks either the access token or the refresh token.
                    EventBus.getDefault().post(new AuthRefreshCompletedEvent(AppConstants.ERROR, null, null, null, null, null, false, false, "", 0L, 0L));
                }
            }
            else {
                EventBus.getDefault().post(new AuthRefreshCompletedEvent(AppConstants.TEMPORARILY_UNAVAILABLE, null, null, null, null, null, false, false, "", 0L, 0L));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Network errors, unparsable replies and missing fields all end here with an ERROR
            // event.
            EventBus.getDefault().post(new AuthRefreshCompletedEvent(AppConstants.ERROR, null, null, null, null, null, false, false, "", 0L, 0L));
        }
    }

    protected void onCancel(final int n, final Throwable t) {
    }

    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(final Throwable t, final int n, final int n2) {
        return null;
    }
}
