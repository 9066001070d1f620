package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.events.JsonArrayEntryB;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedPrepaidNumbersJob extends BaseJob
{


    private static final String TAG = "ab";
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
    public void l()
    {

    }

    @Override
    public void n() throws Throwable
    {
        // Only the most recently created instance of this job does the request
        if (jobId != instanceCount.get())
        {
            return;
        }
        runCount += 1;
        try
        {
            a0_2 client = new a0_2.a_2().d(60, TimeUnit.SECONDS).O(60, TimeUnit.SECONDS).I(60, TimeUnit.SECONDS).c();

            String url = AppConstants.BASE_URL + AppConstants.GET_SAVED_PREPAID_NUMBERS + "?pageNo=" + pageNo;

            Log.d(TAG, "GET_SAVED_PREPAID_NUMBERS url: " + url);

            SharedPreferences sharedPreferences = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            c0_2 request = new c0_2.a_2().a(AppConstants.AUTHORIZATION, sharedPreferences
                    .getString(AppConstants.ACCESS_TOKEN, "")).d().s(url).b();

            String strResponse = client.b(request).i().a().E();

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

                            JSONArray data = jsonObject.getJSONArray("data");

                            c_2.c().o(new JsonArrayEntryB(status, data));

                        } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN))
                        {
                            // Retry once after a successful token refresh
                            if (runCount < 2)
                            {

                                if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                {
                                    n();
                                } else
                                {

                                    c_2.c().o(new JsonArrayEntryB(AppConstants.INVALID_TOKEN, null));
                                }

                            } else
                            {

                                c_2.c().o(new JsonArrayEntryB(AppConstants.ERROR, null));
                            }
                        } else
                        {
                            c_2.c().o(new JsonArrayEntryB(AppConstants.ERROR, null));
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        c_2.c().o(new JsonArrayEntryB(AppConstants.ERROR, null));
                    }

                } else
                {
                    c_2.c().o(new JsonArrayEntryB(AppConstants.ERROR, null));

                }
            } else
            {
                c_2.c().o(new JsonArrayEntryB(AppConstants.ERROR, null));
            }


        } catch (Exception ex)
        {
            c_2.c().o(new JsonArrayEntryB(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void m(int cancelReason, Throwable throwable)
    {

    }

    @Override
    protected com.birbit.android.jobqueue.q_2 s(Throwable throwable, int runCount, int maxRunCount)
    {
        return null;
    }
}
