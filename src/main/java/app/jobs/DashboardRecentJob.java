/*
 * Fetches the dashboard's recent transactions with an authorised GET and publishes them, or a
 * failure status, as a NamedEntryGroup on EventBus. onRun reads the access token from shared
 * preferences and parses a success reply into at most five TransactionRecord objects. On an
 * invalid-token reply it asks refreshAuthToken for a new token and calls itself again. retryCount
 * lives on the instance and grows with each onRun call, which limits that recursion to a single
 * refresh. A static counter lets only the newest instance run.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedEntryGroup;
import app.model.TransactionRecord;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DashboardRecentJob extends BaseJob
{
    private static final String TAG = "DashboardRecentJob" ;

    /**
     * Bumped on every construction; if two dashboard jobs are built before either runs, the first
     * one returns silently and only the second fetches.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger( 0 );

    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Never reset, so it counts calls on this instance: the first run sees 1, and the nested run
     * after a token refresh sees 2.
     */
    private int retryCount ;

    @Override
    public void onAdded() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        return null;

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // only the most recently created job of this kind runs
        if ( DashboardRecentJob.instanceCounter.get() != 0 && instanceId != DashboardRecentJob.instanceCounter.get() ) return ;

        retryCount++ ;

        try
        {

            OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).build();

            SharedPreferences preferences ;
            SharedPreferences.Editor editor ;

            StringBuilder urlBuilder = new StringBuilder();

            // The preferences are read again on every run, including the nested run that follows a
            // refresh.
            preferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            editor = preferences.edit();
            urlBuilder.append(AppConstants.BASE_URL);
            urlBuilder.append(AppConstants.GET_DASHBOARD_RECENT);

            String url = urlBuilder.toString();

            Log.d(TAG, "GET_DASHBOARD_RECENT url: " + url);

            // Blocks the job thread until the full body is read; any network failure goes straight
            // to the outer catch.
            String response = httpClient.newCall(new Request.Builder()
                .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                .get()
                .url(url)
                .build()).execute().body().string();

            Log.d(TAG, "GET_DASHBOARD_RECENT Response: " + response);

            if (response != null)
            {

                // A substring test on the raw body, so an unavailable notice that is not JSON is
                // still caught; it is posted with a null list.
                if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    EventBus.getDefault().post(new NamedEntryGroup( AppConstants.TEMPORARILY_UNAVAILABLE, null ));

                }
                else
                {
                    try
                    {
                        JSONObject responseJson = new JSONObject(response);
                        if ((responseJson.has("status"))
                        && (responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)))
                        {
                            // The status is posted as received, so its case may differ from the
                            // SUCCESS constant that it matched while ignoring case.
                            String status = responseJson.getString("status");
                            JSONArray dataArray = responseJson.getJSONArray("data");
                            ArrayList<TransactionRecord> arrayList = new ArrayList<>();

                            for (int i = 0; i < dataArray.length(); i++ )
                            {
                                JSONObject recordJson = dataArray.getJSONObject(i);
                                // With eight records in data, the loop adds indices 0 to 4 and
                                // stops; with three, it ends normally after three. An exception
                                // from any one record drops the whole list and posts ERROR through
                                // the catch.
                                arrayList.add(new TransactionRecord().parseJson(recordJson));
                                // keep at most five entries
                                if (i == 4) {
                                    break;
                                }
                            }
                            EventBus.getDefault().post(new NamedEntryGroup( status, arrayList ));
                        }
                        else if (responseJson.has("error")
                                && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN))
                        {

                            // refresh the token once and retry
                            if (retryCount < 2) {
                                // Trace: the first run has retryCount 1, so it refreshes; if the
                                // refresh succeeds, the nested onRun sees 2, and a second
                                // invalid-token reply posts ERROR instead of refreshing again.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if ( (refreshResult == null) || ! refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // A null result and a non-success refresh status both post
                                    // INVALID_TOKEN with no list.
                                    EventBus.getDefault().post(
                                            new NamedEntryGroup( AppConstants.INVALID_TOKEN, null ));
                                }
                                else {
                                    // The nested call repeats the newest-instance check, so if a
                                    // newer job was built in the meantime, it returns and this job
                                    // posts nothing.
                                    onRun();
                                }

                            } else {
                                EventBus.getDefault().post(
                                        new NamedEntryGroup(AppConstants.ERROR, null ));
                            }
                        }
                        else
                        {
                            // Covers any non-success status and any reply that has neither a
                            // status key nor an invalid-token error.
                            EventBus.getDefault().post(   new NamedEntryGroup(AppConstants.ERROR, null) );
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        EventBus.getDefault().post(   new NamedEntryGroup(AppConstants.ERROR, null) );
                    }
                }
            }
            else
            {
                EventBus.getDefault().post(   new NamedEntryGroup(AppConstants.ERROR, null) );
            }
        }
        catch (Exception e)
        {
            // Network failures land here without a printed stack trace and post ERROR with a null
            // list.
            EventBus.getDefault().post(   new NamedEntryGroup(AppConstants.ERROR, null) );

        }
    }
}
