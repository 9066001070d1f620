package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import wg.OkHttpClient;
import wg.Request;
import th.EventBus;
import app.events.ValueAmountB;
import app.config.AppConstants;
import app.config.CryptoUtils;

/**
 * Fetches the fee for an amount and currency and posts a ValueAmountB, with 0.0 as the fee on any
 * non-success.
 */
public class FeeJob extends Job {

    private final double amount;
    private final String currencyCode;
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * Only the most recently created FeeJob does work; older ones return without posting.
     */
    private final int jobId = jobCounter.incrementAndGet();
    private SharedPreferences pref;
    private static final String TAG = FeeJob.class.getSimpleName();

    public FeeJob(double amount, String currencyCode) {

        super(new Params(1).i().h());
        this.amount = amount;
        this.currencyCode = currencyCode;
    }

    @Override
    public void onAdded() {

    }

    @Override protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
                                                               int maxRunCount) {
        return null;
    }


    @Override public void onRun() throws Throwable {
        // Only the most recently created instance does the work
        if (jobId != jobCounter.get()) {
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();


            // The amount is rounded to a whole number, e.g. 1234.5 becomes "1234" under half-even
            // rounding and 1234.6 becomes "1235". The locale-default format may use non-ASCII
            // digits.
            String url = AppConstants.BASE_URL + AppConstants.GET_FMT_FEE + "?category=1&currency_code=" + currencyCode + "&total_amount=" + String.format("%.0f", amount);
            pref = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            Request request = new Request.Builder()
                    .a(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();
            String result = CryptoUtils.decrypt(client.b(request).i().a().E());
            if (result == null) {
                EventBus.c().l(new ValueAmountB(AppConstants.ERROR, 0.0));
                return;
            }

            if(result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.c().l(new ValueAmountB(AppConstants.TEMPORARILY_UNAVAILABLE, 0.0));
                return;
            }

            try {

                JSONObject object = new JSONObject(result);
                if(object.has("status")) {
                    String status = object.getString("status");

                    // A non-success status is forwarded as is, so listeners see the server's own
                    // status text.
                    if(status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // Data must be numeric; a missing or non-numeric value throws and becomes
                        // ERROR.
                        double fee = object.getDouble("data");
                        EventBus.c().l(new ValueAmountB(status, fee));
                    } else {
                        EventBus.c().l(new ValueAmountB(status, 0.0));
                    }
                }else {
                    EventBus.c().l(new ValueAmountB(AppConstants.ERROR, 0.0));
                }

            } catch (Exception e) {
                e.printStackTrace();
                EventBus.c().l(new ValueAmountB(AppConstants.ERROR, 0.0));
            }
        } catch (Exception e) {
            EventBus.c().l(new ValueAmountB(AppConstants.ERROR, 0.0));
        }
    }
}
