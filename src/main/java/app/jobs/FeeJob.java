/*
 * Asks the server for the fee on a given amount and currency and posts the result as a
 * ValueAmountB on the default EventBus. Unlike the BaseJob subclasses here, it extends the
 * job-queue Job directly and sets its own parameters. onRun sends an authorized GET with the
 * amount in the query string, decrypts the reply with CryptoUtils and, on success, posts the fee
 * taken from "data". Each failure path posts a fee of 0.0 with a status saying why. Only the
 * newest instance created so far makes the request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.greenrobot.eventbus.EventBus;
import app.events.ValueAmountB;
import app.config.AppConstants;
import app.config.CryptoUtils;

public class FeeJob extends Job {

    private final double amount;
    private final String currencyCode;
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    private SharedPreferences pref;
    private static final String TAG = FeeJob.class.getSimpleName();

    public FeeJob(double amount, String currencyCode) {

        // Priority 1; the job queue holds the job until a network is available and persists it.
        super(new Params(1).requireNetwork().persist());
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
        if (jobCounter.get() != 0 && jobId != jobCounter.get()) {
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();


            // The amount is formatted with no decimals, so it is rounded rather than truncated:
            // 1234.56 becomes "1235" and 99.4 becomes "99". The category is fixed at 1.
            String url = AppConstants.BASE_URL + AppConstants.GET_FMT_FEE + "?category=1&currency_code=" + currencyCode + "&total_amount=" + String.format("%.0f", amount);
            pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String result = CryptoUtils.decrypt(client.newCall(request).execute().body().string());
            if (result == null) {
                EventBus.getDefault().post(new ValueAmountB(AppConstants.ERROR, 0.0));
                return;
            }

            if(result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ValueAmountB(AppConstants.TEMPORARILY_UNAVAILABLE, 0.0));
                return;
            }

            try {

                JSONObject object = new JSONObject(result);
                if(object.has("status")) {
                    String status = object.getString("status");

                    // A non-success status is passed through unchanged with fee 0.0. This lets
                    // subscribers tell a failure declared by the server from the ERROR posted for
                    // a missing status or an exception.
                    if(status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // getDouble also accepts a numeric string such as "12.5". A "data" value
                        // that is not a number throws, and the catch below turns that into ERROR.
                        double fee = object.getDouble("data");
                        EventBus.getDefault().post(new ValueAmountB(status, fee));
                    } else {
                        EventBus.getDefault().post(new ValueAmountB(status, 0.0));
                    }
                }else {
                    EventBus.getDefault().post(new ValueAmountB(AppConstants.ERROR, 0.0));
                }

            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new ValueAmountB(AppConstants.ERROR, 0.0));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new ValueAmountB(AppConstants.ERROR, 0.0));
        }
    }
}
