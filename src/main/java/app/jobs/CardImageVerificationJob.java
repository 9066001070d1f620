package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.StringPairRecord;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class CardImageVerificationJob extends BaseJob
{


    private static final String TAG = "aa";
    private final String imageName;
    private final String cardId;
    private int runCount;
    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    private final int jobId = instanceCount.incrementAndGet();

    public CardImageVerificationJob(String id, String imageName)
    {

        this.imageName = imageName;
        this.cardId = id;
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
        runCount++;
        try
        {
            a0_2 client = new a0_2.a_2().d(60, TimeUnit.SECONDS).O(60, TimeUnit.SECONDS).I(60, TimeUnit.SECONDS).c();

            String url = AppConstants.BASE_URL + "/card/verification/image";

            y_2 mediaTypeJson = y_2.g("text/plain; charset=utf-8");

            SharedPreferences sharedPreferences = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject body = new JSONObject();
            body.put("id", CryptoUtils.encrypt(cardId));
            body.put("imageName", CryptoUtils.encrypt(imageName));

            d0_2 requestBody = d0_2.d(mediaTypeJson, CryptoUtils.encrypt(body.toString()));

            c0_2 request = new c0_2.a_2().a(AppConstants.AUTHORIZATION, sharedPreferences
                    .getString(AppConstants.ACCESS_TOKEN, "")).k(requestBody).s(url).b();

            String strResponse = CryptoUtils.decrypt(client.b(request).i().a().E());

            if (strResponse != null)
            {
                if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(strResponse);

                        if (jsonObject.has("status"))
                        {

                            String status = jsonObject.getString("status");

                            if (status.equalsIgnoreCase(AppConstants.SUCCESS))
                            {
                                c_2.c().l(new StringPairRecord(status, ""));
                            } else if (status.equalsIgnoreCase(AppConstants.ERROR))
                            {
                                if (jsonObject.has("data"))
                                {
                                    String data = jsonObject.getString("data");
                                    c_2.c().l(new StringPairRecord(status, data));
                                } else
                                {
                                    c_2.c().l(new StringPairRecord(AppConstants.ERROR, ""));
                                }

                            } else
                            {
                                c_2.c().l(new StringPairRecord(AppConstants.ERROR, ""));
                            }

                        } else if (jsonObject.getString("status").equalsIgnoreCase(AppConstants.FAILURE))
                        {

                            c_2.c().l(new StringPairRecord(AppConstants.FAILURE, ""));

                        } else
                        {
                            c_2.c().l(new StringPairRecord(AppConstants.ERROR, ""));
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        c_2.c().l(new StringPairRecord(AppConstants.ERROR, ""));
                    }



                } else
                {

                    c_2.c().l(new StringPairRecord(AppConstants.ERROR, ""));
                }
            } else
            {
                c_2.c().l(new StringPairRecord(AppConstants.ERROR, ""));
            }


        } catch (SocketTimeoutException e)
        {
            e.printStackTrace();
            c_2.c().l(new StringPairRecord("mcash_account_validation_timeout", ""));
        } catch (Exception ex)
        {
            ex.printStackTrace();
            c_2.c().l(new StringPairRecord(AppConstants.ERROR, ""));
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
