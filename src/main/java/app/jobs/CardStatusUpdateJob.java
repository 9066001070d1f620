/*
 * Asks the server to change a card's default status and reports the outcome as an
 * UpdateIsDefaultEvent on the default EventBus, not through a return value. onRun sends an
 * authorised POST with the card id in the query string and reads the response body as plain text,
 * without decrypting it. It maps the reply to one event: the server's status and data, an
 * invalid-token or error label, a temporarily-unavailable label, or a null/null event for anything
 * else. A static counter shared by every instance makes a job stale once a newer one is built. An
 * invalid-token reply triggers one token refresh followed by a second call of onRun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.UpdateIsDefaultEvent;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CardStatusUpdateJob extends BaseJob {

    private static final String TAG = "CardStatusUpdateJob";

    private final int jobSerial;
    /**
     * Each constructor takes the next value, so the newest job's serial always equals the current
     * count. Example: jobs built with serials 1, 2 and 3 leave the count at 3, so only job 3 sends
     * a request; jobs 1 and 2 return without posting any event.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final Long cardId;

    /**
     * Counts calls of onRun on this instance, the rerun after a token refresh included; this is
     * what limits the refresh to one.
     */
    private int retryCount;

    public CardStatusUpdateJob(Long cardId){
        super();
        jobSerial = instanceCounter.incrementAndGet();
        this.cardId = cardId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work.
        if (instanceCounter.get() != 0 && jobSerial != instanceCounter.get()) {
            return;
        }

        retryCount++;

        try {

            OkHttpClient client = new OkHttpClient();

            // The id is appended without encoding; a null cardId becomes the text null in the URL.
            String url = AppConstants.BASE_URL + AppConstants.CARD_DEFAULT_STATUS_UPDATE_API + "?id=" + cardId;

            MediaType JSON = MediaType.get("application/json; charset=utf-8");

            SharedPreferences settings = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String tokenId = settings.getString(AppConstants.PUSH_TOKEN_ID, "");

            // The POST body is empty; the card id travels only in the URL.
            RequestBody body = RequestBody.create(JSON, "");
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, settings.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url).build();
            String result = client.newCall(request).execute().body().string();

            // A substring test on the raw body, made before parsing, so any reply containing the
            // marker is reported as temporarily unavailable.
            if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject object = new JSONObject(result);

                // A reply with a status field is passed on whatever its value; a missing data
                // field makes getString throw, and the catch below posts a null/null event
                // instead.
                if (object.has("status")) {
                    String status = object.getString("status");
                    String data = object.getString("data");
                    EventBus.getDefault().post(new UpdateIsDefaultEvent(status, data));
                } else if (object.has("error") && object.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // Refresh the access token and run again, at most once.
                    if(retryCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // The rerun raises retryCount to 2 and repeats the staleness check, so
                            // if a newer job was built in the meantime it returns without posting.
                            onRun();
                        } else {
                            EventBus.getDefault().post(new UpdateIsDefaultEvent(AppConstants.INVALID_TOKEN, null));
                        }
                    }else EventBus.getDefault().post(new UpdateIsDefaultEvent(AppConstants.ERROR, null));
                } else {
                    EventBus.getDefault().post(new UpdateIsDefaultEvent(null, null));
                }

            }else EventBus.getDefault().post(new UpdateIsDefaultEvent(AppConstants.TEMPORARILY_UNAVAILABLE, null));

        } catch (Exception e){
            e.printStackTrace();
            // Network, parse and refresh failures all end as a null/null event, the same event as
            // for an unrecognised reply.
            EventBus.getDefault().post(new UpdateIsDefaultEvent(null, null));
        }

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
