/*
 * Asks the server to delete one foreign card by id and posts the reply's status and data as a
 * CardDeleteEvent. A static synchronized map records the newest job id per card, so a repeated
 * delete for the same card supersedes earlier queued ones while jobs for other cards run
 * independently. The request is an authorized POST with an empty JSON body and the id in the query
 * string, and the reply is read as plain JSON.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.CardDeleteEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class DeleteForeignCardJob extends BaseJob
{

    private static final String TAG = "DeleteForeignCardJob";
    private final Long cardId;
    private int runCount;
    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    private final int jobId = instanceCount.incrementAndGet();
    /**
     * Keyed by card id; each constructor overwrites the entry, so jobs 4 and 6 for card 7 leave
     * card 7 mapped to 6, making job 4 skip while a job for card 9 still runs.
     */
    private static final Map<Long, Integer> latestJobPerCard = Collections.synchronizedMap(new HashMap<Long, Integer>());

    public DeleteForeignCardJob(Long cardId)
    {
        super();

        this.cardId = cardId;
        latestJobPerCard.put(cardId, jobId);
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    public void onRun() throws Throwable
    {
        // Only the most recently created instance of this job for a card does the request
        Integer latestJobId = latestJobPerCard.get(cardId);
        if (latestJobId != null && jobId != latestJobId)
        {
            return;
        }
        runCount += 1;
        try
        {
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

            String url = AppConstants.BASE_URL + "/foreign/card/delete?id=" + cardId;
            MediaType mediaTypeJson = MediaType.parse("application/json; charset=utf-8");

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String token = sharedPreferences.getString(AppConstants.PUSH_TOKEN_ID, "");

            // The id travels in the URL; OkHttp's post needs a request body, so an empty JSON
            // payload is sent.
            RequestBody requestBody = RequestBody.create(mediaTypeJson, "");

            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, sharedPreferences
                    .getString(AppConstants.ACCESS_TOKEN, "")).post(requestBody).url(url).build();

            String strResponse = client.newCall(request).execute().body().string();

            // There is no inner try here, so a parse failure or a reply with status but no data
            // field throws to the outer catch and posts null status and data.
            if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE))
            {

                JSONObject jsonObject = new JSONObject(strResponse);

                if (jsonObject.has("status"))
                {

                    String status = jsonObject.getString("status");
                    String data = jsonObject.getString("data");

                    EventBus.getDefault().post(new CardDeleteEvent(status, data));
                } else
                {

                    // A reply without status is reported with both fields null, the same event an
                    // exception produces.
                    EventBus.getDefault().post(new CardDeleteEvent(null, null));

                }

            } else
            {

                // The unavailable case is the only one here that reports a non-null status without
                // parsing JSON.
                EventBus.getDefault().post(new CardDeleteEvent(AppConstants.TEMPORARILY_UNAVAILABLE, null));

            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
            EventBus.getDefault().post(new CardDeleteEvent(null, null));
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
