/*
 * Tells the server that a seller has dispatched one cart item and reports the result as a
 * ResourcePair event on the default EventBus. The latest-job check is kept per cart item rather
 * than per class. The constructor records its instance id under the item id in a shared map, and
 * onRun goes ahead only if it can remove that exact entry. The request and reply follow the
 * charity admin job's pattern: encrypted JSON goes out, the reply is decrypted, and the result is
 * SUCCESS or ERROR with the server's data as the message.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ResourcePair;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

public class DispatchItemJob extends BaseJob {

    private static final String TAG = DispatchItemJob.class.getSimpleName();
    /**
     * Only supplies each instance with an id that is unique across all cart items. Which job runs
     * is decided through latestByItem.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Maps a cart item id to the id of the last job built for it. Entries for different items are
     * independent, so dispatch jobs for items 7 and 8 both run.
     */
    private static final ConcurrentHashMap<Long, Integer> latestByItem = new ConcurrentHashMap<>();
    /**
     * Only the most recently created instance for a cart item sends the request; others return when run.
     */
    private final int instanceId = instanceCounter.incrementAndGet();

    private final long cartId;
    private final long cartItemId;

    private int attempts = 0;

    public DispatchItemJob(long cartId, long cartItemId) {

        this.cartId = cartId;
        this.cartItemId = cartItemId;
        // Overwrites any earlier entry for the same item, which turns the older pending jobs for
        // that item into no-ops.
        latestByItem.put(cartItemId, instanceId);
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job for this cart item does any work
        if (!latestByItem.remove(cartItemId, instanceId)) {
            return;
        }

        attempts += 1;
        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,Context.MODE_PRIVATE);
            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            String url = AppConstants.BASE_URL+ AppConstants.POST_MARKETPLACE_SELLER_DISPATCH_ITEM;;
            JSONObject param = new JSONObject();
            // Both ids are put in as JSON numbers, not strings.
            param.put("cartId", cartId);
            param.put("cartItemId", cartItemId);

            RequestBody body = RequestBody.create(mediaType,CryptoUtils.encrypt(param.toString()));
            String result = prefs.getString(AppConstants.ACCESS_TOKEN, "");


            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,result)
                    .post(body)
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            // The body is decrypted before any check. An exception from decrypt is reported as
            // ERROR by the outer catch.
            String str = CryptoUtils.decrypt(response.body().string());

            if(str == null || str.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR,null));
                return;
            }else {

                try{
                    JSONObject object = new JSONObject(str);

                    // A status other than SUCCESS (ignoring case), or no status at all, is treated
                    // as an error.
                    if(object.has("status") && object.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)){

                        EventBus.getDefault().post(new ResourcePair(AppConstants.SUCCESS,null));
                        return;
                    }else{

                        // An explicit JSON null in data counts as no message, so ERROR goes out
                        // with null.
                        if(object.has("data") && !object.isNull("data")){

                            String msg = object.getString("data");

                            EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR,msg));
                            return;
                        }else{

                            EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR,null));
                            return;
                        }
                    }


                }
                catch (Exception e){

                    e.printStackTrace();
                    EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR,null));
                    return;

                }

            }

        }
        catch (SocketTimeoutException ste){

            ste.printStackTrace();
            EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR,null));

        }
        catch (Exception e){

            e.printStackTrace();
            EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR,null));

        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onAdded() {

    }

}
