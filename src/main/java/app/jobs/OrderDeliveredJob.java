/*
 * Tells the backend that an order was delivered, sending the order id and an isFull flag. The
 * constructor records each new instance in a static map as the latest one for its order id, and
 * onRun sends only if it is still that latest one. Repeated jobs for one order therefore collapse
 * to the newest, while jobs for different orders run independently. The request is an encrypted
 * JSON body posted with the stored access token, and the decrypted reply becomes a TextPair event
 * of SUCCESS or ERROR on the default EventBus.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TextPair;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

public class OrderDeliveredJob extends BaseJob {

    private static final String TAG = "OrderDeliveredJob";
    /**
     * The newest created instance holds the highest id. Only the newest instance for an order
     * sends its request.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Maps an order id to the id of its newest instance. It is a concurrent map, so construction
     * and onRun can use it from different threads without extra locking.
     */
    private static final Map<Long, Integer> latestInstanceByOrder = new ConcurrentHashMap<>();

    private final int instanceId;
    private final long orderId;
    private int attemptCount;
    private boolean isFull;

    public OrderDeliveredJob(long orderId, boolean isFull) {
        super();
        // One counter serves all orders, so ids keep growing across orders; only equality within
        // one order matters.
        instanceId = instanceCounter.incrementAndGet();
        this.orderId = orderId;
        // Overwrites any earlier entry. For example, jobs 4 and then 7 for order 12 leave 12
        // mapped to 7, so job 4 returns without sending.
        latestInstanceByOrder.put(orderId, instanceId);
        this.isFull = isFull;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // An older instance for the same order returns here without posting an event.
        if (!Integer.valueOf(instanceId).equals(latestInstanceByOrder.get(orderId))) {
            return;
        }

        attemptCount++;

        try {
            // Same 120-second connect, write and read limits; a timeout is caught by the
            // SocketTimeoutException handler below.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefs.getString(AppConstants.DEVICE_ID, "");

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_CONSUMER_UPDATE_ORDER_DELIVERED_STATUS;

            JSONObject jsonObject = new JSONObject();
            // The order id goes in as a plain JSON number; only the serialized object as a whole
            // is encrypted, on the next line.
            jsonObject.put("id", orderId);
            jsonObject.put("isFull", isFull);

            RequestBody requestBody = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));
            Request request = new Request.Builder().
                    header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, "")).
                    post(requestBody).url(url)
                    .build();
            Response response = client.newCall(request).execute();

            String strResponse = CryptoUtils.decrypt(response.body().string());
            // A null decrypt result, or a body mentioning TEMPORARILY_UNAVAILABLE, is reported as
            // ERROR without parsing.
            if (strResponse == null || strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TextPair(AppConstants.ERROR, null));
                return;
            }

            try {
                JSONObject responseJson = new JSONObject(strResponse);

                if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    EventBus.getDefault().post(new TextPair(AppConstants.SUCCESS, null));
                } else if (responseJson.has("data") && !responseJson.isNull("data")) {
                    String errorMsg = responseJson.getString("data");
                    EventBus.getDefault().post(new TextPair(AppConstants.ERROR, errorMsg));
                } else {
                    EventBus.getDefault().post(new TextPair(AppConstants.ERROR, null));
                }
            } catch (Exception e) {
                // Text that is not valid JSON lands here and is reported as a generic ERROR.
                e.printStackTrace();
                EventBus.getDefault().post(new TextPair(AppConstants.ERROR, null));
            }

        } catch (SocketTimeoutException e) {
            // Timeouts and all other exceptions both end in the same generic ERROR event.
            e.printStackTrace();
            EventBus.getDefault().post(new TextPair(AppConstants.ERROR, null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TextPair(AppConstants.ERROR, null));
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
