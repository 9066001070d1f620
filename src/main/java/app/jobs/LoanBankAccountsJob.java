/*
 * Fetches the bank accounts available for loan payments with one GET carrying the stored access
 * token, and posts the raw data array on the EventBus as JsonItems. It extends the queue's Job
 * directly and sets its own Params. It reads the body as plain JSON and has no token refresh. A
 * SUCCESS status posts that status with the array, TEMPORARILY_UNAVAILABLE posts that marker, and
 * a non-success status or a null body posts ERROR. Any exception posts a null status.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.JsonItems;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class LoanBankAccountsJob extends Job {
    private final static String TAG = "LoanBankAccountsJob";
    private final static AtomicInteger latestRunId = new AtomicInteger(0);

    // If the job is restored through Java deserialization, field initializers do not run, so it
    // keeps its stored runId without moving the counter. The check against 0 in onRun then lets
    // such a job run when no instance has been constructed since the process started.
    private final int runId = latestRunId.incrementAndGet();

    public LoanBankAccountsJob() {
        // Priority 1, run only when a network is available, and persisted so the queue can keep
        // the job across restarts.
        super(new Params(1)
        .requireNetwork()
        .persist()
        );
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // makes sure that only the latest run is not skipped
        if (latestRunId.get() != 0 && runId != latestRunId.get()) return;
        try {

            SharedPreferences sharedPreferences =
                    getApplicationContext().getSharedPreferences(
                            AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL
                    + AppConstants.GET_LOAN_PAY_TO_BANK_ACCOUNTS;

            Request request =
                    new Request.Builder()
                            .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                            .get()
                            .url(url)
                            .build();

            String userBankDataResp = client.newCall(request).execute().body().string();

            if (userBankDataResp != null) {
                if (!userBankDataResp.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonResult = new JSONObject(userBankDataResp);
                        if (jsonResult.has("status")
                                &&
                                jsonResult.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = jsonResult.getString("status");

                            JSONArray accountGroups;

                            accountGroups = jsonResult.getJSONArray("data");
                            EventBus
                                    .getDefault()
                                    .post(new JsonItems(
                                            status,
                                            accountGroups));

                        } else {
                            // Any non-success reply, including an invalid-token error, is reported
                            // as ERROR; there is no refresh or retry here.
                            EventBus.getDefault().post(new JsonItems(AppConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse failures post a null status rather than ERROR, so a subscriber
                        // sees null for these cases.
                        EventBus
                                .getDefault()
                                .post(new JsonItems(null, null));
                    }
                } else {
                    EventBus
                            .getDefault()
                            .post(new JsonItems(
                                    AppConstants.TEMPORARILY_UNAVAILABLE,
                                    null));
                }
            } else {
                EventBus
                        .getDefault()
                        .post(new JsonItems(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Network and setup failures likewise post a null status with a null array.
            EventBus
                    .getDefault()
                    .post(new JsonItems(null,null));
        }
    }

    @Override
    public void onAdded() {

    }
}
