package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.CardDeleteEvent;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class DeleteForeignCardJob extends BaseJob
{

    private static final String TAG = "b0";
    private final Long cardId;
    private int runCount;
    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    private final int jobId = instanceCount.incrementAndGet();

    public DeleteForeignCardJob(Long cardId)
    {
        super();

        this.cardId = cardId;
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

            String url = AppConstants.BASE_URL + "/foreign/card/delete?id=" + cardId;
            y_2 mediaTypeJson = y_2.g("application/json; charset=utf-8");

            SharedPreferences sharedPreferences = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String token = sharedPreferences.getString(AppConstants.PUSH_TOKEN_ID, "");

            d0_2 requestBody = d0_2.d(mediaTypeJson, "");

            c0_2 request = new c0_2.a_2().a(AppConstants.AUTHORIZATION, sharedPreferences
                    .getString(AppConstants.ACCESS_TOKEN, "")).j(requestBody).s(url).b();

            String strResponse = client.b(request).i().a().E();

            if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE))
            {

                JSONObject jsonObject = new JSONObject(strResponse);

                if (jsonObject.has("status"))
                {

                    String status = jsonObject.getString("status");
                    String data = jsonObject.getString("data");

                    c_2.c().l(new CardDeleteEvent(status, data));
                } else
                {

                    c_2.c().l(new CardDeleteEvent(null, null));

                }

            } else
            {

                c_2.c().l(new CardDeleteEvent(AppConstants.TEMPORARILY_UNAVAILABLE, null));

            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
            c_2.c().l(new CardDeleteEvent(null, null));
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
