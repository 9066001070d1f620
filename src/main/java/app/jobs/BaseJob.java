/*
 * Base for the network jobs: it sets the queue parameters each subclass shares and supplies a
 * token-refresh helper. The helper posts the stored refresh token to the OAuth endpoint. When the
 * reply carries a new token pair, it saves both to shared preferences and returns the parsed
 * values in an AuthRefreshCompletedEvent. Callers then reissue their own requests, which read the
 * new access token from preferences. Every outcome, including failures, is returned as an event
 * rather than thrown.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.FormBody;

import org.json.JSONObject;

public class BaseJob extends Job {
    private static final String TAG = "BaseJob";

    public BaseJob() {
        // Priority 1. requireNetwork makes the queue hold the job until a connection is available,
        // and persist asks the queue to keep the job across app restarts.
        super(new Params(1)
                .requireNetwork()
                .persist());
    }

    @Override
    public void onRun() throws Throwable {

    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    /**
     * Requests new OAuth tokens with the stored refresh token and stores them on success.
     * @return the outcome of the refresh, never null
     */
    protected AuthRefreshCompletedEvent refreshAuthToken() {

        try {

            // A default client with the library's standard timeouts, unlike the 60- and 120-second
            // clients in the subclasses.
            OkHttpClient httpClient = new OkHttpClient();
            String url = AppConstants.BASE_URL + AppConstants.OAUTH_TOKEN_API;

            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");
            // The device id is encrypted before it is added as a form field. A missing id is sent
            // as the encryption of an empty string.
            deviceId = CryptoUtils.encrypt(deviceId);
            Log.d(TAG, "refreshAuthToken url: " + url);

            FormBody refresh_token = new FormBody.Builder()
                .add("refresh_token", sharedPreferences.getString(AppConstants.REFRESH_TOKEN, ""))
                .add("client_id", "mobile_api_client")
                .add("grant_type", "refresh_token")
                .add("app", "pm")
                .add("device_id", deviceId)
                .add("version", "v2")
                .build();

            Request request = new Request.Builder()
                    .post(refresh_token)
                    .url(url)
                    .build();

            // Unlike the subclasses' calls, this reply is parsed as plain JSON without decryption.
            String response  = httpClient
                    .newCall(request)
                    .execute()
                    .body()
                    .string();

            if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                return new AuthRefreshCompletedEvent(AppConstants.TEMPORARILY_UNAVAILABLE,
                        null, null, null, null, null, false, true, "", 0L, 0L);
            }

            JSONObject jsonObject = new JSONObject(response);

            // Both tokens must be present. getString, getInt and getLong then throw if any other
            // field is missing, which leads to the ERROR result in the catch. Preferences are
            // written only after all eight reads succeed, so a partial reply stores nothing.
            if (jsonObject.has("access_token") && jsonObject.has("refresh_token")) {

                String access_token = jsonObject.getString("access_token");
                String token_type = jsonObject.getString("token_type");
                String refresh_token1 = jsonObject.getString("refresh_token");
                Integer expires_in = jsonObject.getInt("expires_in");
                String scope = jsonObject.getString("scope");
                String userId = jsonObject.getString("userId");
                long registeredDate = jsonObject.getLong("registeredDate");
                long lastLoginDate = jsonObject.getLong("lastLoginDate");

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The "Bearer " prefix is stored with the token, so callers send ACCESS_TOKEN
                // directly as the Authorization header.
                editor.putString(AppConstants.ACCESS_TOKEN, "Bearer " + access_token);
                editor.putString(AppConstants.REFRESH_TOKEN, refresh_token1);
                // commit is synchronous, so a caller that reruns right after this returns already
                // reads the new token.
                editor.commit();

                return new AuthRefreshCompletedEvent(AppConstants.SUCCESS, access_token,
                        token_type, refresh_token1, expires_in, scope, false, true, userId,
                        registeredDate, lastLoginDate);
                
            } else {
                return new AuthRefreshCompletedEvent(AppConstants.ERROR, null, null,
                        null, null, null, false, true, "", 0L, 0L);
            }

        } catch (Exception e) {
            // Network and parse failures both come back as ERROR with empty fields.
            e.printStackTrace();
            return new AuthRefreshCompletedEvent(AppConstants.ERROR, null, null, null,
                    null, null, false, true, "", 0L, 0L);
        }
    }
}
