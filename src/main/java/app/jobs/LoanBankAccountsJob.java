package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.JsonItems;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends Job directly rather than BaseJob, so it has no token refresh and no attempts counter.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class LoanBankAccountsJob extends Job {
    private final static String TAG = "w3";
    private final static AtomicInteger latestRunId = new AtomicInteger(0);

    // Latest-instance check works as in the other jobs: older instances return with no event.
    private final int runId = latestRunId.incrementAndGet();

    public LoanBankAccountsJob() {
        // Priority 1; the other builder settings are not visible from here.
        super(new Params(1)
        .i()
        .h()
        );
    }

    @Override
    protected RetryConstraint s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    public void n() throws Throwable {
        // makes sure that only the latest run is not skipped
        if (runId != latestRunId.get()) return;
        try {

            SharedPreferences sharedPreferences =
                    b().getSharedPreferences(
                            AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);

            a0_2 client = new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            String url = AppConstants.BASE_URL
                    + AppConstants.GET_LOAN_PAY_TO_BANK_ACCOUNTS;

            c0_2 request =
                    new c0_2.a_2()
                            .a(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                            .d()
                            .s(url)
                            .b();

            // The body is read as plain text and not decrypted.
            String userBankDataResp = client.b(request).i().a().E();

            if (userBankDataResp != null) {
                // An outage marker anywhere in the body is reported before JSON parsing.
                if (!userBankDataResp.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonResult = new JSONObject(userBankDataResp);
                        if (jsonResult.has("status")
                                &&
                                jsonResult.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = jsonResult.getString("status");

                            JSONArray accountGroups;

                            accountGroups = jsonResult.getJSONArray("data");
                            c_2
                                    .c()
                                    .l(new JsonItems(
                                            status,
                                            accountGroups));

                        } else {
                            // Any non-success status, including an invalid token, is reported as
                            // ERROR with no refresh or retry.
                            c_2.c().l(new JsonItems(AppConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse failures post a null status, unlike the other jobs which post
                        // ERROR; listeners must handle a null status.
                        c_2
                                .c()
                                .l(new JsonItems(null, null));
                    }
                } else {
                    c_2
                            .c()
                            .l(new JsonItems(
                                    AppConstants.TEMPORARILY_UNAVAILABLE,
                                    null));
                }
            } else {
                c_2
                        .c()
                        .l(new JsonItems(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Request or setup failures also post a null status rather than ERROR.
            c_2
                    .c()
                    .l(new JsonItems(null,null));
        }
    }

    @Override
    public void l() {

    }
}
