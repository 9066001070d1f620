/*
 * Fetches the current user's EmployeeInfo record and posts the outcome on the default EventBus as
 * a TargetedName carrying a status string and, on success, the parsed record. onRun reads the
 * access token from shared preferences, sends a GET, decrypts the body and branches on the null
 * case, the unavailable marker, the status field and an INVALID_TOKEN error. On a rejected token
 * it refreshes once and calls itself again, relying on the per-instance retries count. A static
 * counter lets only the newest instance do any work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.CryptoUtils;
import app.events.TargetedName;
import app.data.EmployeeInfo;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.GET_EWA_USER_DETAILS;
import static app.config.AppConstants.INVALID_TOKEN;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class EwaUserDetailsJob extends BaseJob {

    private static final String TAG = EwaUserDetailsJob.class.getSimpleName();
    /**
     * Bumped by every construction; its current value is the newest job's ticket.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Fixed when the job is built, so an earlier queued job sees a higher counter when it runs and
     * returns.
     */
    private final int jobTicket = requestCounter.incrementAndGet();

    /**
     * Incremented on every onRun pass, including the one started after a token refresh.
     */
    private int retries;

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // only the most recently created job of this type does any work
        if (requestCounter.get() != 0 && jobTicket != requestCounter.get()) {
            // A superseded job ends here without posting, so callers receive no event for it.
            return;
        }

        retries++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = BASE_URL + GET_EWA_USER_DETAILS;

            Log.d(TAG, "GET_EWA_USER_DETAILS url: " + url);

            String authToken = sharedPreferences.getString(ACCESS_TOKEN, "");

            // A blocking call, and a stored token missing from preferences is sent as an empty
            // Authorization value.
            String encResult = client
                    .newCall(new Request.Builder()
                            .addHeader(AUTHORIZATION, authToken)
                            .get()
                            .url(url)
                            .build()).execute().body().string();

            String result = CryptoUtils.decrypt(encResult);

            // Both the encrypted body and its decrypted text are written to the debug log.
            Log.d(TAG, "GET_EWA_USER_DETAILS encResult: " + encResult);
            Log.d(TAG, "GET_EWA_USER_DETAILS Response: " + result);

            if (result == null) {

                EventBus.getDefault().post(new TargetedName(ERROR, null));
                return;
            }

            // Tested on the raw decrypted string, so this takes priority over anything the JSON
            // holds.
            if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TargetedName(TEMPORARILY_UNAVAILABLE, null));

                return;
            }

            try {
                JSONObject rootObject = new JSONObject(result);

                if (rootObject.has("status") && rootObject.getString("status").equalsIgnoreCase(SUCCESS)) {

                    String status = rootObject.getString("status");
                    // data must be a single JSON object; a missing key or an array throws to the
                    // catch below and posts ERROR.
                    JSONObject data = rootObject.getJSONObject("data");
                    EmployeeInfo employeeInfo = new EmployeeInfo().fromJson(data);

                    // The posted status is the server's spelling, since the test above ignores
                    // case.
                    EventBus.getDefault().post(new TargetedName(status, employeeInfo));

                } else if (rootObject.has("error") && rootObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {

                    // With retries at 1 on the first pass, one refresh is tried; the rerun sees 2
                    // and posts ERROR if the token is still rejected.
                    if (retries < 2) {

                        // refresh the access token and run again
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {

                            onRun();
                        } else {

                            EventBus.getDefault().post(new TargetedName(INVALID_TOKEN, null));
                        }
                    } else {

                        EventBus.getDefault().post(new TargetedName(ERROR, null));
                    }
                } else {

                    EventBus.getDefault().post(new TargetedName(ERROR, null));
                }
            } catch (Exception e) {
                e.printStackTrace();

                EventBus.getDefault().post(new TargetedName(ERROR, null));
            }

        } catch (Exception e) {

            // Catches network, I/O and decryption failures, posting ERROR with no stack trace.
            EventBus.getDefault().post(new TargetedName(ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
