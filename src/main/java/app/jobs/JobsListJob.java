/*
 * Fetches the jobs list in one GET with no paging or parameters, decrypts the reply and posts it
 * on the EventBus as a ContentGroup of IdentityType items. Each data element is converted through
 * IdentityType.fromJson and the list is posted with the SUCCESS status. TEMPORARILY_UNAVAILABLE
 * and INVALID_TOKEN replies are posted as those statuses with a null list, and other failures as
 * ERROR. An INVALID_TOKEN reply leads to one refreshAuthToken() and one nested onRun(). Only the
 * most recently constructed instance makes the request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ContentGroup;
import app.model.IdentityType;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class JobsListJob extends BaseJob {
    private final static String TAG = "JobsListJob";
    // Class-wide counter; comparing it with runId in onRun tells whether a newer JobsListJob has
    // been constructed since this one.
    private final static AtomicInteger latestRunId = new AtomicInteger(0);

    private final int runId = latestRunId.incrementAndGet();

    // Counts onRun() calls on this instance, including the nested one after a token refresh, which
    // limits refreshes to one.
    private int attempts;

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception and posts ERROR, so only a Throwable that is not an
        // Exception can lead here.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // makes sure that only the latest run is not skipped
        if (latestRunId.get() != 0 && runId != latestRunId.get()) return;
        // Example of the check above: if two instances are built before either runs, they get
        // runIds 1 and 2, and the one with runId 1 returns without posting, so only one request is
        // made.
        attempts ++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences =
                    getApplicationContext().getSharedPreferences(
                            AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            String url = AppConstants.BASE_URL
                    + AppConstants.GET_JOBS;

            Request request =
                    new Request.Builder()
                            .addHeader(AppConstants.AUTHORIZATION,
                                    sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                            .get()
                            .url(url)
                            .build();

            // The HTTP status code is not read; every decision below comes from the decrypted
            // body.
            String encJobsHistoryListResult = client.newCall(request).execute().body().string();
            String jobsHistoryListResult = CryptoUtils.decrypt(encJobsHistoryListResult);

            if (jobsHistoryListResult != null) {
                // The marker is matched anywhere in the decrypted text before parsing, so a reply
                // that is not JSON can still be classed as temporarily unavailable.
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
                            // An empty data array gives an empty list posted with SUCCESS; a bad
                            // element throws and the inner catch posts ERROR instead of a partial
                            // list.
                            for (int i = 0; i < numberOfItemsInResp; i++) {
                                jobsHistoryJson = dataArray.getJSONObject(i);
                                IdentityType contentGroup = new IdentityType().fromJson(jobsHistoryJson);
                                contentGroupList.add(contentGroup);
                            }
                            EventBus.getDefault().post(new ContentGroup(status, contentGroupList));

                        } else {

                            if (jsonResult.has("error") &&
                                    jsonResult.getString("error")
                                            .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                                // Trace: the first run has attempts at 1, so the token is
                                // refreshed and onRun() runs again with attempts at 2; a repeated
                                // INVALID_TOKEN then posts ERROR below instead of refreshing
                                // again.
                                if (attempts < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null
                                            && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                                        // The nested call repeats the runId check and rereads the
                                        // access token from SharedPreferences before sending the
                                        // request again.
                                        onRun();

                                    } else {

                                        EventBus
                                                .getDefault()
                                                .post(new ContentGroup(
                                                        AppConstants.INVALID_TOKEN,
                                                        null));
                                    }
                                } else {
                                    EventBus
                                            .getDefault()
                                            .post(new ContentGroup(AppConstants.ERROR, null));
                                }
                            } else {
                                EventBus
                                        .getDefault()
                                        .post(new ContentGroup(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus
                                .getDefault()
                                .post(new ContentGroup(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus
                            .getDefault()
                            .post(new ContentGroup(
                                    AppConstants.TEMPORARILY_UNAVAILABLE,
                                    null));
                }
            } else {
                EventBus
                        .getDefault()
                        .post(new ContentGroup(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            EventBus
                    .getDefault()
                    .post(new ContentGroup(AppConstants.ERROR,null));
        }
    }

    @Override
    public void onAdded() {

    }
}
