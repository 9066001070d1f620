/*
 * Sets up a monthly recurring donation by posting the charity, amount, day of month and card as
 * encrypted JSON with the stored access token. The decrypted reply is reduced to a DualValue
 * posted on EventBus: SUCCESS with no message, or ERROR with the server's message when present.
 * Unlike the add-to-cart job, there is no token-refresh retry, and a timeout is reported as the
 * same ERROR as any other failure. As in the other jobs, only the newest instance runs.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.DualValue;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class RecurringDonationJob extends BaseJob {
    private static final String TAG = "RecurringDonationJob";
    /**
     * Shared across instances, so creating a new donation job makes any older pending one skip its
     * run.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int jobId;
    private final String cardId;
    private final String dayOfMonth;
    private final String charityId;
    private final double amount;

    /**
     * Incremented per run but never read, since this job has no retry path.
     */
    private int attemptCount;

    public RecurringDonationJob(
            String dayOfMonth, double amount, String charityId, String cardId) {
        this.jobId = instanceCounter.incrementAndGet();
        this.amount = amount;
        this.charityId = charityId;
        this.cardId = cardId;
        this.dayOfMonth = dayOfMonth;
    }

    @Override
    public void onRun() throws Throwable {
        // Example: after jobs 1 and 2 are created, job 1 returns at once and posts no DualValue.
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) { return; }
        attemptCount++;

        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            // The constant is used as a complete path, with nothing substituted into it.
            String url = AppConstants.BASE_URL + AppConstants.POST_RECURRING_DONATIONS_FMT;
            JSONObject jo = new JSONObject();
            jo.put("charityId", charityId);
            jo.put("amount", amount);
            jo.put("dayOfMonth", dayOfMonth);
            jo.put("cardId", cardId);

            // The payload is encrypted and sent as plain text, as in AddToCartJob.
            RequestBody requestBody = RequestBody.create(JSON, CryptoUtils.encrypt(jo.toString())) ;
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(url)
                    .build();

            // A null decrypted body is caught below. An empty one is not checked and fails in the
            // JSON parse.
            String response = CryptoUtils.decrypt(
                    httpClient.newCall(request).execute().body().string());

            // Example: an empty string passes these checks, makes new JSONObject("") throw, and
            // ends in the inner catch as ERROR.
            if (response == null){
                EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
                return;
            } else {
                if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
                    return;
                }
            }

            try {

                JSONObject jsonObject = new JSONObject(response);

                // SUCCESS carries no message, even when the reply has one.
                if (jsonObject.has("status") && jsonObject.getString("status")
                        .equalsIgnoreCase(AppConstants.SUCCESS)) {

                    EventBus.getDefault().post(new DualValue(AppConstants.SUCCESS, null));


                } else if (jsonObject.has("message") && !jsonObject.isNull("message")) {

                    // isNull filters out an explicit JSON null, so a null message falls through to
                    // the generic ERROR below.
                    EventBus.getDefault().post(new DualValue(AppConstants.ERROR,
                            jsonObject.getString("message")));


                } else {
                    EventBus.getDefault().post(new DualValue(AppConstants.ERROR,
                            null));
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Parse failures give the same ERROR with no message.
                EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
            }


        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Unlike AddToCartJob, a timeout is indistinguishable from other errors for
            // subscribers.
            EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
        }  catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * onRun already turns every Exception into an ERROR event, so this path is normally not
     * reached.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
