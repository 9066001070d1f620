package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.data.Banner;
import app.events.TextList;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitiesJob extends BaseJob
{


    private static final String TAG = "b1";
    private final String cityName;
    private int runCount;
    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    private final int jobId = instanceCount.incrementAndGet();

    public CitiesJob(String cityName)
    {
        super();

        this.cityName = cityName;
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

            SharedPreferences sharedPreferences = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String encodedUrl = URLEncoder.encode(cityName, "utf-8");

            String url = AppConstants.BASE_URL + AppConstants.GET_CITIES + "?name=" + encodedUrl;

            c0_2 request = new c0_2.a_2().a(AppConstants.AUTHORIZATION, sharedPreferences
                    .getString(AppConstants.ACCESS_TOKEN, "")).d().s(url).b();

            String strResponse = client.b(request).i().a().E();

            if (strResponse != null)
            {
                if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(strResponse);
                        ArrayList<Banner> records = new ArrayList<>();
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS))
                        {
                            String status = jsonObject.getString("status");

                            JSONArray data = jsonObject.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++)
                            {
                                JSONObject object = data.getJSONObject(i);
                                Banner userRecord = new Banner().fromJson(object);
                                records.add(userRecord);
                            }

                            c_2.c().l(new TextList(status, records));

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

                                    c_2.c().l(new TextList(AppConstants.INVALID_TOKEN, records));
                                }

                            } else
                            {

                                c_2.c().l(new TextList(AppConstants.ERROR, records));
                            }
                        } else
                        {
                            c_2.c().l(new TextList(AppConstants.ERROR, records));
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        c_2.c().l(new TextList(AppConstants.ERROR, new ArrayList<Banner>()));
                    }

                } else
                {
                    c_2.c().l(new TextList(AppConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<Banner>()));

                }
            } else
            {
                c_2.c().l(new TextList(AppConstants.ERROR, new ArrayList<Banner>()));
            }


        } catch (Exception ex)
        {
            c_2.c().l(new TextList(AppConstants.ERROR, new ArrayList<Banner>()));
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
