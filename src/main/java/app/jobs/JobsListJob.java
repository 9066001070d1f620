package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ContentGroup;
import app.model.IdentityType;
import com.birbit.android.jobqueue.RetryConstraint;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the jobs list, which takes no paging parameters, and posts a ContentGroup event with the
 * parsed entries.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class JobsListJob extends BaseJob {
    private final static String TAG = "w2";
    private final static AtomicInteger latestRunId = new AtomicInteger(0);

    // Only the instance holding the latest counter value runs; constructing another makes this one
    // return early.
    private final int runId = latestRunId.incrementAndGet();

    // Run counter for this instance, used to allow a single token refresh and retry.
    private int attempts;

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
        // The first run sets this to 1 and the retry after refresh sets it to 2.
        attempts ++;
        try {
            a0_2 client = new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            SharedPreferences sharedPreferences =
                    b().getSharedPreferences(
                            AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // No query string is added; the same URL is requested on every run.
            String url = AppConstants.BASE_URL
                    + AppConstants.GET_JOBS;

            c0_2 request =
                    new c0_2.a_2()
                            .a(AppConstants.AUTHORIZATION,
                                    sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                            .d()
                            .s(url)
                            .b();

            String encJobsHistoryListResult = client.b(request).i().a().E();
            // The encrypted body is decrypted first; all later checks work on the decrypted text.
            String jobsHistoryListResult = CryptoUtils.i(encJobsHistoryListResult);

            if (jobsHistoryListResult != null) {
                // A body containing the outage marker is reported as TEMPORARILY_UNAVAILABLE
                // without parsing.
                if (!jobsHistoryListResult.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonResult = new JSONObject(jobsHistoryListResult);
                        if (jsonResult.has("status")
                                &&
                                jsonResult.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = jsonResult.getString("status");

                            ArrayList<IdentityType> contentGroupList;

                            JSONArray dataArray = jsonResult.getJSONArray("data");
                            contentGroupList = new ArrayList<>();
                            int numberOfItemsInResp = dataArray.length();
                            JSONObject jobsHistoryJson;
                            // Each entry must be a JSON object; one bad entry throws and the whole
                            // list is reported as ERROR.
                            for (int i = 0; i < numberOfItemsInResp; i++) {
                                jobsHistoryJson = dataArray.getJSONObject(i);
                                IdentityType contentGroup = new IdentityType().n(jobsHistoryJson);
                                contentGroupList.add(contentGroup);
                            }
                            // Success with an empty "data" array still posts an empty list rather
                            // than null.
                            c_2.c().l(new ContentGroup(status, contentGroupList));

                        } else {

                            if (jsonResult.has("error") &&
                                    jsonResult.getString("error")
                                            .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                                // Only one refresh-and-retry is allowed; after it, invalid token
                                // gives ERROR.
                                if (attempts < 2) {
                                    // Both sides of this condition call refreshAuthToken(), so it
                                    // runs twice when the first result is non-null.
                                    if (refreshAuthToken() != null
                                            && refreshAuthToken().c().equalsIgnoreCase(AppConstants.SUCCESS)) {

                                        // Same-instance retry; a newer JobsListJob created
                                        // meanwhile makes it return with no event.
                                        n();

                                    } else {

                                        c_2
                                                .c()
                                                .l(new ContentGroup(
                                                        AppConstants.INVALID_TOKEN,
                                                        null));
                                    }
                                } else {
                                    c_2
                                            .c()
                                            .l(new ContentGroup(AppConstants.ERROR, null));
                                }
                            } else {
                                c_2
                                        .c()
                                        .l(new ContentGroup(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        c_2
                                .c()
                                .l(new ContentGroup(AppConstants.ERROR, null));
                    }
                } else {
                    c_2
                            .c()
                            .l(new ContentGroup(
                                    AppConstants.TEMPORARILY_UNAVAILABLE,
                                    null));
                }
            } else {
                c_2
                        .c()
                        .l(new ContentGroup(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            c_2
                    .c()
                    .l(new ContentGroup(AppConstants.ERROR,null));
        }
    }

    @Override
    public void l() {

    }
}
