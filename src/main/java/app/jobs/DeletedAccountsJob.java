/*
 * Calls the deleted-accounts endpoint with the stored access token and decrypts the reply. On an
 * invalid-token reply it refreshes the token once and reruns onRun on the same instance. The other
 * outcomes, including exceptions, end without an event or a thrown error.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DeletedAccountsJob extends BaseJob {

    private static final String TAG = "DeletedAccountsJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Counts onRun calls, including the rerun, so at most one token refresh happens per instance.
     */
    private int attempts;

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable throwable, final int runCount, final int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        attempts++;
        final OkHttpClient httpClient;
        try {
            httpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
            final SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            final String url = AppConstants.BASE_URL + AppConstants.GET_ALL_DELETED_ACCOUNTS;

            final Request request = new Request.Builder().header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();
            final Response response = httpClient.newCall(request).execute();
            final String serverRes = CryptoUtils.decrypt(response.body().string());
            // A null reply or the unavailable marker skips parsing and ends the run.
            if (serverRes != null && !serverRes.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    final JSONObject jsonObject = new JSONObject(serverRes);
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        jsonObject.getString("status");
                        // getInt throws when data is absent or not numeric; the catch below prints
                        // that.
                        jsonObject.getInt("data");
                    } else {
                        if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // The first run sees 1 and may refresh; the rerun sees 2, so a
                            // repeated invalid-token reply ends the job.
                            if (attempts < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // A failed or null refresh result ends the job with nothing
                                    // posted.
                                    onRun(); // Retry the job
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // failures are silently ignored
        }
    }
}
