/*
 * Fetches the list of money transfer reasons from the server and publishes it as a ResultSet on
 * the EventBus. onRun sends an authorized GET, turns each element of the response's data array
 * into a PriorityEntry, and posts the entries with the server's status. An expired token triggers
 * one refresh through refreshAuthToken followed by a recursive call to onRun. Outage markers,
 * other error responses and any Exception each end in a ResultSet with a status and no entries, so
 * callers read the outcome from the bus rather than from a return value.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.ResultSet;
import app.model.PriorityEntry;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMoneyTransferReasonsJob extends BaseJob {
    private static final String TAG = "GetMoneyTransferReasonsJob";
    /**
     * Kept per class, so a newer GetMoneyTransferReasonsJob supersedes an older one, while jobs of
     * other classes keep their own counters.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId = instanceCounter.incrementAndGet();
    /**
     * Counts runs of this instance, including the recursive run after a token refresh, and so caps
     * the refresh at one attempt.
     */
    private int retryCount;

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance does the work
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            return;
        }

        retryCount++;
        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String URL = AppConstants.BASE_URL + AppConstants.GET_MONEY_TRANSFER_REASONS;
            // The stored access token goes into the authorization header as is; an empty string is
            // sent when none is stored.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(URL)
                    .build();


            String body = client.newCall(request).execute().body().string();

            if (body != null) {
                // To avoid parsing the response
                if (!body.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(body);

                        String status;
                        // If we get a success response
                        if (jsonResponse.has("status") && jsonResponse.getString("status")
                                .equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // The server's own status text is forwarded; it matched SUCCESS only
                            // case-insensitively, so it may differ in case from SUCCESS.
                            status = jsonResponse.getString("status");
                            JSONArray jsonArray = jsonResponse.getJSONArray("data");
                            ArrayList<PriorityEntry> entries = new ArrayList<>();
                            // Entries keep the array's order, and an empty array yields an empty
                            // list rather than null. A missing data array or a malformed element
                            // sends the whole fetch into the catch below.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                entries.add(new PriorityEntry().fromJson(json));
                            }
                            EventBus.getDefault().post(new ResultSet(status, entries));
                        } else {
                            // If token has been expired
                            if (jsonResponse.has("error")
                                    && jsonResponse.getString("error")
                                    .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // Trace: the first run has retryCount 1, so the token is refreshed
                                // and onRun runs again, raising retryCount to 2. If that run also
                                // reports an invalid token, this test fails and ERROR is posted
                                // instead of refreshing again.
                                if (retryCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus()
                                            .equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The recursive call repeats the latest-instance check and
                                        // the whole request, and posts its own result event; this
                                        // run posts nothing more.
                                        onRun();
                                    } else {
                                        // A failed or missing refresh is reported as
                                        // INVALID_TOKEN, so subscribers can tell it apart from a
                                        // general error.
                                        EventBus.getDefault().post(new ResultSet(AppConstants
                                                .INVALID_TOKEN, null));
                                    }
                                } else {
                                    // Retry limit reached
                                    EventBus.getDefault().post(new ResultSet(AppConstants.ERROR, null));
                                }
                            } else {
                                // If there is an error, other than the above mentioned
                                EventBus.getDefault().post(new ResultSet(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault()
                                .post(new ResultSet(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault()
                            .post(new ResultSet(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault()
                        .post(new ResultSet(AppConstants.ERROR, null));
            }

        } catch (Exception e) {
            // Unlike the inner handler, this catch logs nothing; a network failure ends here as
            // ERROR.
            EventBus.getDefault()
                    .post(new ResultSet(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int
            maxRunCount) {
        return null;
    }
}
