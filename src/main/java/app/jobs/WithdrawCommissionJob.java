/*
 * Asks the server to withdraw an influencer commission of the given amount with an authorized JSON
 * POST, and posts the server's status on the default EventBus as a PayloadTag. Unlike the jobs
 * that use CryptoUtils, the body and the reply are plain JSON, and an invalid token triggers no
 * refresh.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.events.PayloadTag;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class WithdrawCommissionJob extends Job {
    /**
     * Static, so it restarts at 0 in a new process while a restored persisted job keeps its stored
     * ticket; the zero test in onRun() lets such a job run when no WithdrawCommissionJob has been
     * created since the restart.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final int ticket = sequence.incrementAndGet();
    private static final String TAG = "WithdrawCommissionJob";
    private final String amount;

    public WithdrawCommissionJob(String amount) {
        // Priority 1, waits for a network, and persist() keeps the job in the queue's storage
        // until it runs, so a pending withdrawal can outlive the process.
        super(new Params(1).requireNetwork().persist());
        this.amount = amount;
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
        if (sequence.get() != 0 && ticket != sequence.get()) return;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_WITHDRAW_INFLUENCER_COMMISSION_API;
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // The amount is sent as a JSON string, so "12.50" gives {"amount":"12.50"}, and a null
            // amount becomes the text null.
            String json = new JSONObject().put("amount", String.valueOf(amount)).toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String result = client.newCall(request).execute().body().string();

            // The marker is matched on the raw reply text, before any parsing.
            if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject object = new JSONObject(result);
                    // A reply without a status field makes getString throw, and the catch reports
                    // ERROR.
                    String status = object.getString("status");

                    // Both branches send the status exactly as the server wrote it, so subscribers
                    // do their own comparison with SUCCESS.
                    if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new PayloadTag(null, status));
                    } else {
                        EventBus.getDefault().post(new PayloadTag(null, status));
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                    EventBus.getDefault().post(new PayloadTag(null, AppConstants.ERROR));
                }
            } else {
                EventBus.getDefault().post(new PayloadTag(null, AppConstants.TEMPORARILY_UNAVAILABLE));
            }

        } catch (Exception e) {
            // Network and timeout failures are reported as ERROR.
            EventBus.getDefault().post(new PayloadTag(null, AppConstants.ERROR));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
