/*
 * Asks the server to remove one marketplace item from favourites and reports the result as a
 * NamedValue event. The item id is placed in the endpoint path, and an encrypted empty JSON object
 * is posted with the stored access token. The decrypted reply's status and data then decide
 * between SUCCESS, FAILED and ERROR. A static map keeps the newest serial for each item, so only
 * the latest job for a given item makes the call, while jobs for different items run
 * independently.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.CryptoUtils;
import app.events.NamedValue;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

/**
 * Job to remove item from favourites
 */
public class RemoveFavouriteJob extends BaseJob {

    /**
     * Only the newest instance for each item runs: serial is compared with that item's newest in onRun.
     */
    private static final String TAG = "RemoveFavouriteJob";
    private static final AtomicInteger  counter = new AtomicInteger(0);
    /**
     * Written in the constructor and read in onRun. A newer job for the same item overwrites its
     * entry; nothing here removes entries.
     */
    private static final ConcurrentHashMap<Long, Integer> latestSerialByItem = new ConcurrentHashMap<>();
    private final long                  itemId;
    private       int                   attempts;
    private final int                   serial = RemoveFavouriteJob.counter.incrementAndGet();


    public RemoveFavouriteJob(long itemId) {
        this.itemId     = itemId;
        // Registering at construction means a job is superseded as soon as a newer one for its
        // item is built, even before either runs.
        latestSerialByItem.put(itemId, serial);
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int retryCount, Throwable throwable) {

    }


    @Override
    public void onRun() throws Throwable {
        // A job superseded by a newer RemoveFavouriteJob for its item returns without making a call.
        Integer latestSerial = latestSerialByItem.get(itemId);
        // latestSerial is unboxed for the comparison with the int serial, so the values compare
        // numerically. Example: jobs for item 7 get serials 3 and 5, so the map holds 7 to 5; job
        // 3 returns and job 5 proceeds.
        if (latestSerial != null && latestSerial != serial) {
            return;
        }
        attempts++;

        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            MediaType MEDIA_TYPE = MediaType.get("text/plain; charset=utf-8");

            String url = BASE_URL + POST_MARKETPLACE_REMOVE_ITEM_AS_FAVOURITE;
                   // Example: with itemId 42 the {id} placeholder becomes 42.
                   url = url.replace("{id}", "" + itemId);

            //Building the json body for the request
            JSONObject jsonBody = new JSONObject();

            // The empty object serialises to {} and is still encrypted before sending.
            RequestBody requestBody = RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(jsonBody.toString()));

            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(url)
                    .build();

            /**-------------------------------------------------------Sending the POST request to backend--------------------------------------------------------------*/
            String responseWithTemporaryPassword = httpClient.newCall(request).execute().body().string();
            String responseString = CryptoUtils.decrypt(responseWithTemporaryPassword);

            try {
                // An empty decrypted reply is treated the same as a null one.
                if (responseString == null || responseString.equalsIgnoreCase(""))//basic check
                    EventBus.getDefault().post(new NamedValue(ERROR, null));
                else if (responseString.contains(TEMPORARILY_UNAVAILABLE))
                    EventBus.getDefault().post(new NamedValue(ERROR, null));
                else {
                    JSONObject jsonRootObject = new JSONObject(responseString);

                    if (jsonRootObject.has("status") && jsonRootObject.getString("status").equalsIgnoreCase(SUCCESS))//Request has been successful
                        EventBus.getDefault().post(new NamedValue(SUCCESS, ""));
                    else if (jsonRootObject.has("data") && !jsonRootObject.isNull("data"))
                        EventBus.getDefault().post(new NamedValue(FAILED,  jsonRootObject.getString("data")));
                    else
                        EventBus.getDefault().post(new NamedValue(FAILED, null));
                }

            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new NamedValue(ERROR, null));
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts during the call post their own status instead of ERROR; this catch must
            // precede the general one.
            EventBus.getDefault().post(new NamedValue("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new NamedValue(ERROR, null));
        }
    }

    @Override
    protected RetryConstraint       shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // No RetryConstraint is given; onRun reports every caught Exception as an event.
        return null;
    }

}
