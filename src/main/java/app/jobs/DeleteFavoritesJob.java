/*
 * Asks the server to delete one favourite by numeric id and reports the result as a TextValue
 * event. Two static structures coordinate instances: a counter hands out sequence numbers, and a
 * map records the sequence of the newest job built for each favourite id. A queued older request
 * for the same id therefore does nothing. The request body passes through CryptoUtils.encrypt and
 * the reply through CryptoUtils.decrypt. An invalid-token reply triggers refreshAuthToken from
 * BaseJob and a recursive onRun, bounded by retryCount.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.TextValue;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class DeleteFavoritesJob extends BaseJob {
    private static final String TAG = "DeleteFavoritesJob";

    private final int favoriteId;

    /**
     * Counts onRun entries that pass the staleness check. The recursive retry reuses the same
     * instance, so it sees the value left by the first attempt.
     */
    private int retryCount;

    private final int sequence;

    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * Shared by every instance in the process, and a later constructor call for the same id
     * overwrites the earlier sequence. When the map holds no entry for an id, get yields null and
     * the check in onRun also returns early.
     */
    private final static ConcurrentHashMap<Integer, Integer> latestSequenceById = new ConcurrentHashMap<Integer, Integer>();

    public DeleteFavoritesJob(int favoriteId) {
        this.sequence = instanceCounter.incrementAndGet();

        this.favoriteId = favoriteId;
        // For example, jobs built for id 7 with sequences 3 and then 5 leave 7 mapped to 5, so the
        // job holding 3 returns early when run.
        latestSequenceById.put(favoriteId, sequence);
    }

    @Override
    public void onAdded() {
        //Do Nothing
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        //Do Nothing
    }

    @Override
    public void onRun() throws Throwable {
        // Only the newest instance for a given favourite runs; older queued ones for that id return
        // before counting a retry.
        if(!Integer.valueOf(sequence).equals(latestSequenceById.get(favoriteId))) return;

        retryCount++;
        try {

            TimeUnit to = TimeUnit.SECONDS;
            OkHttpClient mClient = new OkHttpClient.Builder()
                    .connectTimeout(60, to)
                    .writeTimeout(60, to)
                    .readTimeout(60, to)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.DELETE_ALL_FAVORITES_FOR_BILLS;

            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", favoriteId);

            // The body is declared text/plain because it carries the encrypted form of text like
            // {"id":7}, not raw JSON.
            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(jsonObject.toString()));

            // Sent as a DELETE carrying the encrypted body, with the stored access token as the
            // authorization header.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .delete(body)
                    .url(url)
                    .build();

            String responseJSONString = CryptoUtils.decrypt(mClient.newCall(request).execute().body().string());

            if (responseJSONString != null) {
                if (!responseJSONString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject responseObject = new JSONObject(responseJSONString);
                        if (responseObject.has("status") && responseObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = responseObject.getString("status");
                            EventBus.getDefault().post(new TextValue(status));
                        } else if (responseObject.has("error") && responseObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Trace: the first run makes retryCount 1, and an invalid-token reply
                            // refreshes the token and re-enters onRun, making it 2. A second
                            // invalid-token reply then fails this test, and ERROR is posted. The
                            // recursive call repeats the staleness check, so if a newer job for
                            // this id was built in the meantime, it returns without posting
                            // anything.
                            if (retryCount<2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new TextValue(AppConstants.INVALID_TOKEN));
                                }
                            } else {
                                EventBus.getDefault().post(new TextValue(AppConstants.ERROR));
                            }
                        } else {
                            EventBus.getDefault().post(new TextValue(AppConstants.ERROR));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new TextValue(AppConstants.ERROR));
                    }
                } else {
                    EventBus.getDefault().post(new TextValue(AppConstants.TEMPORARILY_UNAVAILABLE));
                }
            } else {
                EventBus.getDefault().post(new TextValue(AppConstants.ERROR));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures outside the parsing block, such as a timeout or a null body, post a
            // TextValue holding null rather than ERROR.
            EventBus.getDefault().post(new TextValue(null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
