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
import app.ewa.EmployeeInfo;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.GET_EWA_USER_DETAILS;
import static app.config.AppConstants.INVALID_TOKEN;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

/**
 * Fetches the current user's EWA details and posts a TargetedName carrying an EmployeeInfo.
 */
public class EwaUserDetailsJob extends BaseJob {

    private static final String TAG = EwaUserDetailsJob.class.getSimpleName();
    /**
     * Ticket counter shared by all instances; a newer instance silences older ones.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int jobTicket = requestCounter.incrementAndGet();

    private int retries;

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // only the most recently created job of this type does any work
        if (jobTicket != requestCounter.get()) {
            return;
        }

        // Incremented before the request so the recursive call after a refresh sees 2 and cannot
        // refresh again.
        retries++;

        try {
            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = BASE_URL + GET_EWA_USER_DETAILS;

            Log.d(TAG, "GET_EWA_USER_DETAILS url: " + url);

            String authToken = sharedPreferences.getString(ACCESS_TOKEN, "");

            String encResult = client
                    .b(new c0_2.a_2()
                            .a(AUTHORIZATION, authToken)
                            .d()
                            .s(url)
                            .b()).i().a().E();

            String result = CryptoUtils.decrypt(encResult);

            // Both the encrypted and decrypted bodies are written to the debug log.
            Log.d(TAG, "GET_EWA_USER_DETAILS encResult: " + encResult);
            Log.d(TAG, "GET_EWA_USER_DETAILS Response: " + result);

            if (result == null) {

                c_2.c().l(new TargetedName(ERROR, null));
                return;
            }

            // The marker check runs on the decrypted text, before JSON parsing.
            if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                c_2.c().l(new TargetedName(TEMPORARILY_UNAVAILABLE, null));

                return;
            }

            try {
                JSONObject rootObject = new JSONObject(result);

                if (rootObject.has("status") && rootObject.getString("status").equalsIgnoreCase(SUCCESS)) {

                    String status = rootObject.getString("status");
                    // Expects "data" to be an object; an array or missing key throws and posts
                    // ERROR.
                    JSONObject data = rootObject.getJSONObject("data");
                    EmployeeInfo employeeInfo = new EmployeeInfo().fromJson(data);

                    c_2.c().l(new TargetedName(status, employeeInfo));

                } else if (rootObject.has("error") && rootObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {

                    // One refresh attempt is made per job; later invalid-token replies post ERROR.
                    if (retries < 2) {

                        // refresh the access token and run again
                        if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(SUCCESS)) {

                            onRun();
                        } else {

                            c_2.c().l(new TargetedName(INVALID_TOKEN, null));
                        }
                    } else {

                        c_2.c().l(new TargetedName(ERROR, null));
                    }
                } else {

                    c_2.c().l(new TargetedName(ERROR, null));
                }
            } catch (Exception e) {
                e.printStackTrace();

                c_2.c().l(new TargetedName(ERROR, null));
            }

        } catch (Exception e) {

            c_2.c().l(new TargetedName(ERROR, null));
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
