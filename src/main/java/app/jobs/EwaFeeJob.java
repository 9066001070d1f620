/*
 * Asks the server for the fee on a given amount and posts the result as a WeightedName event
 * carrying a status and a fee value. onRun sends a GET with the amount as a query parameter and
 * the stored access token, decrypts the reply and reads the fee from a numeric "data" field.
 * Failures post a status with fee 0.0. This job has no token refresh path, so an expired token
 * ends as whatever status the server returns.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.WeightedName;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.GET_EWA_FEE;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class EwaFeeJob extends Job {

    private static final String TAG = "EwaFeeJob";

    private static final AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * Assigned on each onRun call from the job's application context, not in the constructor.
     */
    private SharedPreferences preferences;

    private final int jobId;
    private final String amount;

    public EwaFeeJob(
            String amount
    ) {
        // Params(1) gives priority 1, requireNetwork holds the job until a connection is
        // available, and persist keeps the job in the queue's storage.
        super(new Params(1).requireNetwork().persist());
        this.jobId = idCounter.incrementAndGet();
        this.amount = amount;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the newest EwaFeeJob created in this process runs; older instances post nothing.
        if (this.jobId < idCounter.get()) return;
        try {
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url;

            // The amount string is appended exactly as given. For example, "1500" produces
            // "?amount=1500".
            url = BASE_URL + GET_EWA_FEE + "?amount=" + amount;

            Log.d(TAG, "GET_EWA_FEES url: " + url);

            preferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            // Blocks for up to the 60-second timeouts. An I/O failure throws into the outer catch,
            // which posts ERROR with fee 0.0.
            String encryptedResult = client.newCall(request).execute().body().string();

            String result = CryptoUtils.decrypt(encryptedResult);
            Log.d(TAG, "GET_EWA_FEES encryptedResult: " + encryptedResult);
            Log.d(TAG, "GET_EWA_FEES result: " + result);

            // A null decrypt result posts ERROR. The unavailable marker is matched as a substring
            // before any JSON parsing.
            if (result == null) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new WeightedName(AppConstants.ERROR, 0.0));
            } else if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new WeightedName(AppConstants.TEMPORARILY_UNAVAILABLE, 0.0));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("status")) {
                        String status = jsonObject.getString("status");
                        // A success status reads "data" as a double, so a data value of 12.5 posts
                        // fee 12.5. A non-numeric or missing "data" throws, and the catch turns it
                        // into ERROR.
                        if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            double fee = jsonObject.getDouble("data");
                            org.greenrobot.eventbus.EventBus.getDefault().post(new WeightedName(status, fee));
                        } else {
                            // Any other status is forwarded verbatim with fee 0.0, so listeners
                            // see the server's own status text.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new WeightedName(status, 0.0));
                        }
                    } else {
                        // A reply without a "status" key is treated as ERROR.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new WeightedName(AppConstants.ERROR, 0.0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new WeightedName(AppConstants.ERROR, 0.0));
                }
            }
        } catch (Exception exception) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new WeightedName(AppConstants.ERROR, 0.0));
        }
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
