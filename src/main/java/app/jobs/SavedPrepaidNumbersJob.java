/*
 * Fetches one page of saved prepaid numbers with an authorized GET and posts the result as a
 * sticky JsonArrayEntryB on the default EventBus. onRun follows the same newest-instance check and
 * one-time token refresh as CitiesJob: success posts the raw data array, an invalid-token reply
 * refreshes once and reruns, and every other outcome posts ERROR or INVALID_TOKEN with a null
 * array.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonArrayEntryB;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedPrepaidNumbersJob extends BaseJob
{


    private static final String TAG = "SavedPrepaidNumbersJob";
    /**
     * Passed through unchanged as the pageNo query value; no range check is made here.
     */
    private final int pageNo;
    private int runCount;
    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    private final int jobId = instanceCount.incrementAndGet();

    public SavedPrepaidNumbersJob(int pageNo)
    {
        super();
        this.pageNo = pageNo;
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    public void onRun() throws Throwable
    {
        // Only the most recently created instance of this job does the request
        if (instanceCount.get() != 0 && jobId != instanceCount.get())
        {
            return;
        }
        runCount += 1;
        try
        {
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

            String url = AppConstants.BASE_URL + AppConstants.GET_SAVED_PREPAID_NUMBERS + "?pageNo=" + pageNo;

            // Debug logging of the full request URL and, after the call, of the raw response body.
            Log.d(TAG, "GET_SAVED_PREPAID_NUMBERS url: " + url);

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, sharedPreferences
                    .getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();

            // The reply is read as plain JSON with no decryption step.
            String strResponse = client.newCall(request).execute().body().string();

            Log.d(TAG, "GET_SAVED_PREPAID_NUMBERS Response: " + strResponse);

            if (strResponse != null)
            {
                if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(strResponse);

                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS))
                        {
                            String status = jsonObject.getString("status");

                            // The array is posted as is, without parsing its elements; a data
                            // field that is not an array throws and becomes ERROR.
                            JSONArray data = jsonObject.getJSONArray("data");

                            // Sticky posting keeps the last event of this type in EventBus, so a
                            // subscriber that registers after the request finishes still receives
                            // it.
                            EventBus.getDefault().postSticky(new JsonArrayEntryB(status, data));

                        } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN))
                        {
                            // Retry once after a successful token refresh
                            if (runCount < 2)
                            {

                                // On the first run runCount is 1, so a refresh is tried; the rerun
                                // raises it to 2, and a second invalid-token reply posts ERROR
                                // instead of refreshing again.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                {
                                    // The rerun repeats the newest-instance check and, if it
                                    // passes, posts its own sticky event, so nothing further is
                                    // posted here.
                                    onRun();
                                } else
                                {

                                    // A null or unsuccessful refresh result is reported as
                                    // INVALID_TOKEN with a null array.
                                    EventBus.getDefault().postSticky(new JsonArrayEntryB(AppConstants.INVALID_TOKEN, null));
                                }

                            } else
                            {

                                EventBus.getDefault().postSticky(new JsonArrayEntryB(AppConstants.ERROR, null));
                            }
                        } else
                        {
                            EventBus.getDefault().postSticky(new JsonArrayEntryB(AppConstants.ERROR, null));
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        EventBus.getDefault().postSticky(new JsonArrayEntryB(AppConstants.ERROR, null));
                    }

                } else
                {
                    // Unlike CitiesJob, an unavailable-service reply here is reported as plain
                    // ERROR.
                    EventBus.getDefault().postSticky(new JsonArrayEntryB(AppConstants.ERROR, null));

                }
            } else
            {
                EventBus.getDefault().postSticky(new JsonArrayEntryB(AppConstants.ERROR, null));
            }


        } catch (Exception ex)
        {
            // Network and I/O failures end here as ERROR with a null array and no stack trace
            // printed.
            EventBus.getDefault().postSticky(new JsonArrayEntryB(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable)
    {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {
        return null;
    }
}
