/*
 * Fetches one page of appointments with a GET carrying the stored access token and posts the
 * result on the EventBus as a NamedJsonArray2. The reply is read as plain JSON. A SUCCESS status
 * posts that status with the raw data array, and a body containing TEMPORARILY_UNAVAILABLE posts
 * that marker. Other failures post ERROR with a null array. An INVALID_TOKEN error leads to
 * refreshAuthToken() and one nested onRun(), so at most one refresh happens per instance, and only
 * the most recently constructed instance runs.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedJsonArray2;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class AppointmentsJob extends BaseJob {
    private final static String TAG = "AppointmentsJob";
    // Class-wide counter; comparing it with runId in onRun tells whether a newer AppointmentsJob
    // has been constructed since this one.
    private final static AtomicInteger latestRunId = new AtomicInteger(0);

    private final int runId = latestRunId.incrementAndGet();
    private final int page;
    // Counts runs of onRun() on this instance, including the recursive retry after a token refresh; it
    // is never reset.
    private int attempts;

    public AppointmentsJob(int page) {
        this.page = page;
    }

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

            // The page is appended as given; for page 3 the query is ?page=3.
            String url = AppConstants.BASE_URL
                    + AppConstants.GET_APPOINTMENTS
                    + "?page=" + page;


            Request request;
            Request.Builder builder =
                    new Request.Builder()
                            .addHeader(AppConstants.AUTHORIZATION,
                                    sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                            .get()
                            .url(url);

            request = builder.build();

            String result = client.newCall(request).execute().body().string();

            if (result != null) {
                // The marker is searched for anywhere in the raw body before parsing, so a body
                // that is not JSON can still be classed as temporarily unavailable.
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonResult = new JSONObject(result);
                        if (jsonResult.has("status")
                                &&
                                jsonResult.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = jsonResult.getString("status");

                            // The data array is posted as parsed, without converting its items; a
                            // missing data key throws and the inner catch posts ERROR.
                            JSONArray dataArray = jsonResult.getJSONArray("data");
                            EventBus.getDefault().post(new NamedJsonArray2(status,dataArray));

                        } else {

                            if (jsonResult.has("error") &&
                                    jsonResult.getString("error")
                                            .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                                // Trace: the first run sets attempts to 1, so the token is
                                // refreshed and onRun() runs again with attempts at 2. If the
                                // server still answers INVALID_TOKEN, this test fails and ERROR is
                                // posted instead of refreshing again.
                                if (attempts < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null
                                            && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                                        // The nested run repeats the runId check, so if a newer
                                        // job was constructed during the refresh it returns
                                        // without posting anything.
                                        onRun();

                                    } else {

                                        // A failed refresh is reported as INVALID_TOKEN,
                                        // separately from other errors, so a subscriber can tell
                                        // the two apart.
                                        EventBus
                                                .getDefault()
                                                .post(new NamedJsonArray2(
                                                        AppConstants.INVALID_TOKEN,
                                                        null));
                                    }
                                } else {
                                    EventBus
                                            .getDefault()
                                            .post(new NamedJsonArray2(AppConstants.ERROR, null));
                                }
                            } else {
                                // A non-success status with any other error, or a reply with no
                                // status field, ends here.
                                EventBus
                                        .getDefault()
                                        .post(new NamedJsonArray2(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus
                                .getDefault()
                                .post(new NamedJsonArray2(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus
                            .getDefault()
                            .post(new NamedJsonArray2(
                                    AppConstants.TEMPORARILY_UNAVAILABLE,
                                    null));
                }
            } else {
                EventBus
                        .getDefault()
                        .post(new NamedJsonArray2(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Network or setup failures also end in an ERROR event, so the job never throws out of
            // onRun() for these.
            EventBus
                    .getDefault()
                    .post(new NamedJsonArray2(AppConstants.ERROR,null));
        }
    }

    @Override
    public void onAdded() {

    }
}
