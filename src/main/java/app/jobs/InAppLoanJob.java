package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import app.model.KeyedValue;
import app.model.LoanApplication;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

/**
 * Background job that fetches a single in-app loan by id and posts a KeyedValue event with the
 * parsed LoanApplication.
 */
public class InAppLoanJob extends Job {

    private static final String TAG = "r2";

    /**
     * Shared by every instance of this class; only the job holding the latest value runs its
     * request.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId;

    /**
     * Kept as a field but assigned on every run before use.
     */
    private SharedPreferences prefs;

    private final int loanId;


    public InAppLoanJob(int loan_id) {
        super(new Params(1).i().h());
        jobId = instanceCounter.incrementAndGet();

        loanId = loan_id;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type does its work
        if (jobId != instanceCounter.get()) {
            return;
        }

        try {
            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            String urlParams = "?loanId=" + loanId;
            String url = BASE_URL + GET_IN_APP_LOAN_FOR_ID + urlParams;

            prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            c0_2 request = new c0_2.a_2()
                    .a(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();
            String jsonResult = client.b(request).i().a().E();
            if (jsonResult != null) {
                // Checked on the raw body so an unavailability reply that is not JSON is still
                // reported distinctly.
                if (jsonResult.contains(TEMPORARILY_UNAVAILABLE)) {
                    c_2.c().l(new KeyedValue(TEMPORARILY_UNAVAILABLE, null));
                    return;
                }

                try {
                    JSONObject responseObj = new JSONObject(jsonResult);
                    if (responseObj.has("status")) {
                        String status = responseObj.getString("status");
                        if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                            LoanApplication loanApplication;
                            // A success reply without a "data" object throws and is reported as
                            // ERROR.
                            JSONObject dataObject = responseObj.getJSONObject("data");
                            loanApplication = new LoanApplication().parse(dataObject);

                            c_2.c().l(new KeyedValue(status, loanApplication));
                        }
                        else {
                            // A non-success status is passed through as received, with a null
                            // value, rather than mapped to ERROR.
                            c_2.c().l(new KeyedValue(status, null));
                        }
                    }
                    else {
                        c_2.c().l(new KeyedValue(ERROR, null));
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    c_2.c().l(new KeyedValue(ERROR, null));
                }
            }
            else {
                c_2.c().l(new KeyedValue(ERROR, null));
            }
        }
        catch (Exception e) {
            c_2.c().l(new KeyedValue(ERROR, null));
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
