/*
 * Asks the server for the discounted fee on a transfer of a given amount to a number of
 * beneficiaries in one currency, decrypts the reply and posts a ValueAmount with the status and
 * the fee. The job extends Job directly, with persistent, network-requiring params, and has no
 * token refresh. A static counter shared by all instances lets only the newest instance send the
 * request. Every failure path posts a fee of 0.0.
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

import org.greenrobot.eventbus.EventBus;
import app.config.CryptoUtils;
import app.events.ValueAmount;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.*;

public class DiscountedFeeJob extends Job {
    private static final String TAG = "DiscountedFeeJob";
    /**
     * Holds the counter value after incrementing; onRun compares it with the shared counter to
     * skip every instance except the newest.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Shared by all instances; its value is the id of the most recently constructed job.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final double amount;
    private final int noOfBeneficiaries;
    private final String currencyCode;
    /**
     * Assigned on each run and read only inside onRun.
     */
    private SharedPreferences sharedPreferences;

    public DiscountedFeeJob(double amount, int noOfBeneficiaries, String currencyCode) {
        // Params(1) sets the job priority; the chained requireNetwork() and persist() calls configure the job as
        // defined by Params.
        super(new Params(1).requireNetwork().persist());
        this.amount = amount;
        this.noOfBeneficiaries = noOfBeneficiaries;
        this.currencyCode = currencyCode;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int currentRunCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance performs the request
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get())
            return;

        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            // category is fixed at 1; amount is formatted with no decimals, rounding half up, so
            // 1234.56 with 2 beneficiaries in USD gives
            // ?category=1&currency_code=USD&total_amount=1235&no_of_ben=2.
            String url = BASE_URL + GET_FMT_DISCOUNTED_FEE +
                    "?category=1&currency_code=" + currencyCode +
                    "&total_amount=" + String.format("%.0f", amount) +
                    "&no_of_ben=" + noOfBeneficiaries;

            sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            Request request = new Request.Builder()
                    .header(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""))
                    .get().url(url).build();
            // Exceptions from the call, the body read or decryption go to the outer catch and post
            // ERROR with 0.0.
            String decryptedResult = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());

            // A null result from decrypt is reported as ERROR; the TEMPORARILY_UNAVAILABLE check
            // is a substring match made before JSON parsing.
            if (decryptedResult == null)
                EventBus.getDefault().post(new ValueAmount(ERROR, 0.0));
            else if (decryptedResult.contains(TEMPORARILY_UNAVAILABLE))
                EventBus.getDefault().post(new ValueAmount(TEMPORARILY_UNAVAILABLE, 0.0));
            else {
                try {
                    JSONObject jsonObject = new JSONObject(decryptedResult);
                    if (jsonObject.has("status")) {
                        String status = jsonObject.getString("status");
                        // A non-success status is forwarded with a fee of 0.0, so subscribers must
                        // check the status before using the amount; on success data must be
                        // numeric or getDouble throws and ERROR is posted.
                        if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                            double value = jsonObject.getDouble("data");
                            EventBus.getDefault().post(new ValueAmount(status, value));
                        } else
                            EventBus.getDefault().post(new ValueAmount(status, 0.0));
                    } else
                        EventBus.getDefault().post(new ValueAmount(ERROR, 0.0));
                } catch (Exception x) {
                    // Invalid JSON or a non-numeric data field is logged and reported as ERROR.
                    x.printStackTrace();
                    EventBus.getDefault().post(new ValueAmount(ERROR, 0.0));
                }
            }
        } catch (Exception x) {
            // Exceptions from the network or decryption are reported as ERROR without logging.
            EventBus.getDefault().post(new ValueAmount(ERROR, 0.0));
        }
    }
}
