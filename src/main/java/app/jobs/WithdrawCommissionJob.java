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
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * Uses a per-class ticket counter, so only the newest WithdrawCommissionJob created is the one
 * that sends a request.
 */
public class WithdrawCommissionJob extends Job {
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final int ticket = sequence.incrementAndGet();
    private static final String TAG = "ea";
    private final String amount;

    public WithdrawCommissionJob(String amount) {
        super(new Params(1).i().h());
        this.amount = amount;
    }

    @Override
    public void l() {

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    public void n() throws Throwable {
        // Only the most recently created job of this kind does the work
        if (ticket != sequence.get()) return;

        try {
            // Connect, read and write timeouts are each 60 seconds, longer than the default client
            // that LoginJob builds.
            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            String url = AppConstants.BASE_URL + AppConstants.POST_WITHDRAW_INFLUENCER_COMMISSION_API;
            SharedPreferences prefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // The amount is sent as a JSON string. String.valueOf turns a null amount into the
            // text "null" rather than throwing.
            String json = new JSONObject().put("amount", String.valueOf(amount)).toString();
            d0_2 body = d0_2.d(y_2.g("application/json; charset=utf-8"), json);

            c0_2 request = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(body)
                    .s(url)
                    .b();

            String result = client.b(request).i().a().E();

            // Any reply containing the unavailable marker is reported as TEMPORARILY_UNAVAILABLE
            // without being parsed.
            if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject object = new JSONObject(result);
                    // getString throws when status is missing, and the inner catch then posts
                    // ERROR. Both outcomes of the status check forward the server's own status
                    // text.
                    String status = object.getString("status");

                    if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        c_2.c().l(new PayloadTag(null, status));
                    } else {
                        c_2.c().l(new PayloadTag(null, status));
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                    c_2.c().l(new PayloadTag(null, AppConstants.ERROR));
                }
            } else {
                c_2.c().l(new PayloadTag(null, AppConstants.TEMPORARILY_UNAVAILABLE));
            }

        } catch (Exception e) {
            // Failures outside the parse, such as network errors, post ERROR without printing a
            // stack trace.
            c_2.c().l(new PayloadTag(null, AppConstants.ERROR));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
