/*
 * Looks up cities matching a search string with an authorized GET request and posts the results,
 * parsed into Banner objects, as a TextList on the default EventBus. onRun checks that it is the
 * newest instance, sends the query, and branches on the reply: success yields the parsed list, an
 * invalid-token reply triggers one token refresh and a recursive rerun, and other outcomes post a
 * status with an empty list. runCount, kept per instance, limits the refresh to one attempt per
 * job.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.banner.Banner;
import app.events.AuthRefreshCompletedEvent;
import app.events.TextList;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitiesJob extends BaseJob
{


    private static final String TAG = "CitiesJob";
    private final String cityName;
    private int runCount;
    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    /**
     * Ids come from a counter shared by every CitiesJob, so creating a newer search makes all
     * older queued ones skip their request.
     */
    private final int jobId = instanceCount.incrementAndGet();

    public CitiesJob(String cityName)
    {
        super();

        this.cityName = cityName;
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

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // URLEncoder applies form encoding, so "São Paulo" becomes "S%C3%A3o+Paulo"; a null
            // name throws here and ends in the outer catch as ERROR.
            String encodedUrl = URLEncoder.encode(cityName, "utf-8");

            String url = AppConstants.BASE_URL + AppConstants.GET_CITIES + "?name=" + encodedUrl;

            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, sharedPreferences
                    .getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();

            // The reply is read as plain JSON; no decryption step is applied in this job.
            String strResponse = client.newCall(request).execute().body().string();

            if (strResponse != null)
            {
                if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(strResponse);
                        // Filled only in the success branch, so every other event built from it
                        // carries an empty list.
                        ArrayList<Banner> records = new ArrayList<>();
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS))
                        {
                            String status = jsonObject.getString("status");

                            JSONArray data = jsonObject.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++)
                            {
                                JSONObject object = data.getJSONObject(i);
                                // Each array element must be a JSON object; a non-object element
                                // throws and the whole reply becomes ERROR in the catch below.
                                Banner userRecord = new Banner().fromJson(object);
                                records.add(userRecord);
                            }

                            EventBus.getDefault().post(new TextList(status, records));

                        } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN))
                        {
                            // Retry once after a successful token refresh
                            if (runCount < 2)
                            {

                                // On the first run runCount is 1, so a refresh is tried; the rerun
                                // raises it to 2, and a second invalid-token reply then posts
                                // ERROR instead of refreshing again.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                {
                                    // The rerun repeats the newest-instance check, so if a newer
                                    // CitiesJob was created meanwhile it returns without posting;
                                    // otherwise the rerun posts its own result and nothing more is
                                    // posted here.
                                    onRun();
                                } else
                                {

                                    // A null or unsuccessful refresh result is reported as
                                    // INVALID_TOKEN rather than ERROR.
                                    EventBus.getDefault().post(new TextList(AppConstants.INVALID_TOKEN, records));
                                }

                            } else
                            {

                                EventBus.getDefault().post(new TextList(AppConstants.ERROR, records));
                            }
                        } else
                        {
                            EventBus.getDefault().post(new TextList(AppConstants.ERROR, records));
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        EventBus.getDefault().post(new TextList(AppConstants.ERROR, new ArrayList<Banner>()));
                    }

                } else
                {
                    // Unlike the other failures, an unavailable-service reply is posted under its
                    // own status.
                    EventBus.getDefault().post(new TextList(AppConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<Banner>()));

                }
            } else
            {
                EventBus.getDefault().post(new TextList(AppConstants.ERROR, new ArrayList<Banner>()));
            }


        } catch (Exception ex)
        {
            // Network and I/O failures end here as ERROR with an empty list and no stack trace
            // printed.
            EventBus.getDefault().post(new TextList(AppConstants.ERROR, new ArrayList<Banner>()));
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
