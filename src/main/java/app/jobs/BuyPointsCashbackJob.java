package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import app.events.NamedSource;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

/**
 * Background job that fetches the points cashback table for one points amount and posts the
 * outcome as a NamedSource event; on success it also stores the raw "data" array in shared
 * preferences.
 */
public class BuyPointsCashbackJob extends Job {

    private static final String TAG = "r0";

    /**
     * Shared by every instance of this class; each constructor call takes the next value, so the
     * newest job holds the highest id.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId;

    private final String amountInPoints;

    public BuyPointsCashbackJob(String pointsAmount) {
        super(new Params(1).i().h());
        // Taking the id at construction, not at run time, lets a job created later supersede one
        // already queued.
        jobId = instanceCounter.incrementAndGet();

        amountInPoints = pointsAmount;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type does its work
        if (jobId != instanceCounter.get()) {
            // A superseded job returns without posting any event, so listeners hear only from the
            // newest request.
            return;
        }

        try {
            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // fetch buy points cashback data
            String urlParams = "?amountInPoints="+amountInPoints;
            String url = BASE_URL + GET_BUY_POINTS_CASHBACK + urlParams;
            c0_2 request = new c0_2.a_2()
                    .a(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();
            // A network or IO failure here is caught by the outer handler and reported as ERROR.
            String jsonResult = client.b(request).i().a().E();
            if (jsonResult != null) {
                // The raw body is checked before JSON parsing, so a non-JSON unavailability reply
                // still reaches listeners as its own event.
                if (jsonResult.contains(TEMPORARILY_UNAVAILABLE)) {
                    c_2.c().l(new NamedSource(TEMPORARILY_UNAVAILABLE, null));
                    return;
                }

                try {
                    JSONObject responseObj = new JSONObject(jsonResult);
                    String status = responseObj.getString("status");
                    if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                        if (responseObj.has("data")) {
                            // The array is stored as JSON text under a fixed key and replaces any
                            // earlier value; commit writes it synchronously on this job's thread.
                            editor.putString("BUY_POINTS_CASHBACK_ARRAY", responseObj.getJSONArray("data").toString());
                            editor.commit();
                        }
                        // Success is posted even when "data" is absent, in which case the stored
                        // array keeps its old value.
                        c_2.c().l(new NamedSource(status, null));
                    }
                    else {
                        c_2.c().l(new NamedSource(ERROR, null));
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    c_2.c().l(new NamedSource(ERROR, null));
                }
            }
            else {
                c_2.c().l(new NamedSource(ERROR, null));
            }
        }
        catch (Exception e) {
            c_2.c().l(new NamedSource(ERROR, null));
        }
    }


    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returning null leaves the retry decision to the job queue's default handling.
        return null;
    }
}
