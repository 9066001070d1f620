/*
 * Deletes one saved card on the server and reports the outcome as a CardDeleteEvent on the default
 * EventBus. onRun builds an HTTP client and sends an authorized POST with the card id in the query
 * string. It then maps the plain, undecrypted response to an event: the server's status and data,
 * the unavailable marker, or null status and data for a reply without "status" or for an
 * exception. Only the newest instance created so far makes the request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.greenrobot.eventbus.EventBus;
import app.events.CardDeleteEvent;
import app.config.AppConstants;

public class CardDeleteJob extends BaseJob {
    /**
     * Shared by every instance of this class. Each constructor call takes the next number, so the
     * highest id belongs to the most recently created job.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    private static final String TAG = CardDeleteJob.class.getSimpleName();
    private int runCount;
    private final Long cardId;

    public CardDeleteJob(Long cardId) {
       this.cardId = cardId;
    }

    @Override
    public void onAdded() {

    }

    @Override protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
      return null;
    }

    @Override public void onRun() throws Throwable {
        // Only the most recently created instance does the work
        if (jobCounter.get() != 0 && jobId != jobCounter.get()) {
            return;
        }
        runCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + "/card/delete?id=" + cardId;
            MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            pref.getString(AppConstants.PUSH_TOKEN_ID, "");

            // The card id travels in the URL, so the request body is an empty string labelled with
            // a JSON media type.
            RequestBody body = RequestBody.create(MEDIA_TYPE, "");
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String result = client.newCall(request).execute().body().string();
            // The marker check runs on the raw text before parsing, so a marker reply that is not
            // valid JSON still produces this event rather than reaching the catch branch.
            if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject object = new JSONObject(result);
                if(object.has("status")) {
                    String status = object.getString("status");
                    String data = object.getString("data");
                    EventBus.getDefault().post(new CardDeleteEvent(status, data));
                }
                else {
                    EventBus.getDefault().post(new CardDeleteEvent(null, null));
                }
            }
            else {
                EventBus.getDefault().post(new CardDeleteEvent(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CardDeleteEvent(null, null));
        }
    }
}
