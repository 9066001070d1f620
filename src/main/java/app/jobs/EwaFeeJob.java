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

/**
 * Asks for the fee on an amount and posts it as a WeightedName; on failure the fee is always 0.0.
 */
public class EwaFeeJob extends Job {

    private static final String TAG = "x1";

    private static final AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * Stored on the instance, unlike the other jobs, but it is reloaded on every run before use.
     */
    private SharedPreferences preferences;

    private final int jobId;
    private final String amount;

    public EwaFeeJob(
            String amount
    ) {
        super(new Params(1).i().h());
        this.jobId = idCounter.incrementAndGet();
        this.amount = amount;
    }

    @Override
    public void l() {
    }

    @Override
    public void n() throws Throwable {
        // Only the newest EwaFeeJob runs; stale instances post nothing.
        if (this.jobId != idCounter.get()) return;
        try {
            wg.a0_2 client = new wg.a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();
            String url;

            // The amount is appended without URL encoding.
            url = BASE_URL + GET_EWA_FEE + "?amount=" + amount;

            // Logs the full request URL, including the amount.
            Log.d(TAG, "GET_EWA_FEES url: " + url);

            preferences = b().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            wg.c0_2 request = new wg.c0_2.a_2()
                    .a(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();

            String encryptedResult = client.b(request).i().a().E();

            String result = CryptoUtils.decrypt(encryptedResult);
            // Logs the encrypted and the decrypted response bodies.
            Log.d(TAG, "GET_EWA_FEES encryptedResult: " + encryptedResult);
            Log.d(TAG, "GET_EWA_FEES result: " + result);

            if (result == null) {
                th.c_2.c().l(new WeightedName(AppConstants.ERROR, 0.0));
            } else if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                th.c_2.c().l(new WeightedName(AppConstants.TEMPORARILY_UNAVAILABLE, 0.0));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("status")) {
                        String status = jsonObject.getString("status");
                        // A non-success status is passed through as the event key with a 0.0 fee.
                        if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // data must be numeric; a non-numeric value throws and posts ERROR.
                            double fee = jsonObject.getDouble("data");
                            th.c_2.c().l(new WeightedName(status, fee));
                        } else {
                            th.c_2.c().l(new WeightedName(status, 0.0));
                        }
                    } else {
                        // A response without status is treated as ERROR.
                        th.c_2.c().l(new WeightedName(AppConstants.ERROR, 0.0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    th.c_2.c().l(new WeightedName(AppConstants.ERROR, 0.0));
                }
            }
        } catch (Exception exception) {
            th.c_2.c().l(new WeightedName(AppConstants.ERROR, 0.0));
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
