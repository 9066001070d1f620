package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import wg.a0_2;
import wg.c0_2;
import wg.t_2;

import org.json.JSONObject;

/**
 * Common base for the app's jobs: it supplies the queue params and a blocking token refresh that
 * subclasses call from onRun.
 */
public class BaseJob extends Job {
    private static final String TAG = "f";

    public BaseJob() {
        // Every job gets priority 1 and the params configured here; a subclass cannot change them,
        // because this is the only constructor.
        super(new Params(1)
                .i()
                .h());
    }

    @Override
    public void onRun() throws Throwable {

    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }

    /**
     * Requests new OAuth tokens with the stored refresh token and stores them on success.
     * @return the outcome of the refresh, never null
     */
    protected AuthRefreshCompletedEvent refreshAuthToken() {

        try {

            a0_2 httpClient = new a0_2();
            String url = AppConstants.BASE_URL + AppConstants.OAUTH_TOKEN_API;

            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");
            // The device id is encrypted before it is sent, unlike the refresh token itself.
            deviceId = CryptoUtils.encrypt(deviceId);
            Log.d(TAG, "refreshAuthToken url: " + url);

            t_2 refresh_token = new t_2.a_2()
                .a("refresh_token", sharedPreferences.getString(AppConstants.REFRESH_TOKEN, ""))
                .a("client_id", "mobile_api_client")
                .a("grant_type", "refresh_token")
                .a("app", "pm")
                .a("device_id", deviceId)
                .a("version", "v2")
                .c();

            c0_2 request = new c0_2.a_2()
                    .j(refresh_token)
                    .s(url)
                    .b();

            String response  = httpClient
                    .b(request)
                    .i()
                    .a()
                    .E();

            // A null body throws here and lands in the catch, which returns ERROR, so callers
            // always get a non-null event.
            if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                return new AuthRefreshCompletedEvent(AppConstants.TEMPORARILY_UNAVAILABLE,
                        null, null, null, null, null, false, true, "", 0L, 0L);
            }

            JSONObject jsonObject = new JSONObject(response);

            // A reply counts as success only if it holds both tokens; a missing token_type,
            // expires_in, scope or userId field then throws, and the whole refresh becomes ERROR
            // without saving anything.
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
                // The stored access token carries the "Bearer " prefix because jobs copy it
                // straight into the Authorization header, while the returned event holds the bare
                // token.
                editor.putString(AppConstants.ACCESS_TOKEN, "Bearer " + access_token);
                editor.putString(AppConstants.REFRESH_TOKEN, refresh_token1);
                // Both tokens are committed synchronously before returning, so a caller that
                // reruns immediately sends the new access token.
                editor.commit();

                return new AuthRefreshCompletedEvent(AppConstants.SUCCESS, access_token,
                        token_type, refresh_token1, expires_in, scope, false, true, userId,
                        registeredDate, lastLoginDate);
                
            } else {
                return new AuthRefreshCompletedEvent(AppConstants.ERROR, null, null,
                        null, null, null, false, true, "", 0L, 0L);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return new AuthRefreshCompletedEvent(AppConstants.ERROR, null, null, null,
                    null, null, false, true, "", 0L, 0L);
        }
    }
}
