/*
 * Sends an encrypted empty JSON object by POST to a URL built from one item id and posts a
 * NamedValue with SUCCESS, FAILED or an error status on the default EventBus. A static map records
 * the newest instance id for each item, so jobs for different items all run, while an older job
 * for an item that has a newer one returns silently. Timeouts are 120 seconds, and a timeout posts
 * its own status string apart from ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NamedValue;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class UpdateFavouriteJob extends BaseJob {
    private static final String TAG = "UpdateFavouriteJob";

    /**
     * Only the most recently constructed instance for each item passes the check in onRun.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Maps an item id to the instance id written by its latest constructor; entries are replaced,
     * not removed.
     */
    private static final ConcurrentHashMap<Long, Integer> latestInstanceByItem = new ConcurrentHashMap<>();
    /**
     * Ids come from one global counter and are unique across items: item 7 gets job 1, item 9 job
     * 2 and item 7 again job 3, so the map holds 7→3 and 9→2, job 1 returns, and jobs 2 and 3 run.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private int attemptCount;

    private final long itemId;

    public UpdateFavouriteJob(long itemId) {
        this.itemId = itemId;
        // The constructor writes the map, so the order in which jobs are built, not the order in
        // which they run, decides which one is newest.
        latestInstanceByItem.put(itemId, instanceId);
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(final int cancelReason, final Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job for the same item does any work
        Integer latestInstance = latestInstanceByItem.get(itemId);
        // The Integer is unboxed for a numeric comparison; an item with no entry is not skipped.
        if (latestInstance != null && latestInstance != instanceId) {
            return;
        }

        attemptCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS).build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            String baseUrl = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_UPDATE_ITEM_AS_FAVOURITE;
            // The {id} placeholder becomes the decimal item id, for example 42.
            String url = baseUrl.replace("{id}", itemId + "");

            JSONObject jsonObject = new JSONObject();
            // The body carries no fields, only an encrypted empty object; the item is identified
            // by the URL alone.
            RequestBody requestBody = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));

            String result = client.newCall(new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(url)
                    .build()
            ).execute().body().string();

            result = CryptoUtils.decrypt(result);

            // A null or empty decrypt result posts ERROR with a null value, as does a reply
            // containing TEMPORARILY_UNAVAILABLE.
            if (result == null || result.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new NamedValue(AppConstants.ERROR, null));
                return;
            } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                EventBus.getDefault().post(new NamedValue(AppConstants.ERROR, null));
                return;
            }

            JSONObject jsonObj = new JSONObject(result);
            if (jsonObj.has("status") && jsonObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                EventBus.getDefault().post(new NamedValue(AppConstants.SUCCESS, ""));
            } else if (jsonObj.has("data") && !jsonObj.isNull("data")){
                String failedReason = jsonObj.getString("data");
                EventBus.getDefault().post(new NamedValue(AppConstants.FAILED, failedReason));
            } else {
                EventBus.getDefault().post(new NamedValue(AppConstants.FAILED, null));
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts get their own status string, so subscribers can tell them from the ERROR
            // posted for other exceptions.
            EventBus.getDefault().post(new NamedValue("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new NamedValue(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable throwable, final int runCount, final int maxRunCount) {
        // Returns null for every throwable; onRun reports each Exception as an event instead of
        // throwing it.
        return null;
    }
}
