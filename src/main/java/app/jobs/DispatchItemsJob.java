/*
 * Sends a seller's dispatch request for chosen items of a cart and reports the outcome as
 * ResourcePair events on the default EventBus. The constructor records itself in a shared map as
 * the latest job for its cart and item list. onRun skips any job that has since been replaced for
 * the same key. A run joins the item ids into a comma list, encrypts the whole JSON body, posts it
 * and decrypts the reply. It maps the reply to SUCCESS or ERROR, using the server's "data" text as
 * the error detail when present.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ResourcePair;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class DispatchItemsJob extends BaseJob {

    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    /**
     * Maps each request key to the id of the newest job built for it. The constructor writes
     * entries and onRun reads them, and all instances share the map.
     */
    private static final ConcurrentHashMap < String, Integer > latestJobIds = new ConcurrentHashMap<>();
    private final String requestKey;
    private int runCount;
    private static final String TAG = "DispatchItemsJob";
    private final long cartId;
    private final ArrayList < String > itemIds;

    public DispatchItemsJob (final long cartId, final ArrayList < String > itemIds) {
        super();

        this.cartId = cartId;
        this.itemIds = itemIds;
        // ArrayList.toString forms the key, so cart 42 with items ["7", "9"] gives "42:[7, 9]".
        // The key is fixed here, while the body is built from itemIds when the job runs.
        this.requestKey = cartId + ":" + itemIds;
        // A later job with the same key overwrites this entry, which makes this job return early
        // in onRun.
        latestJobIds.put(requestKey, jobId);
    }

    @Override
    public void onAdded () {

    }

    @Override protected void onCancel (final int cancelReason, final Throwable throwable) {

    }

    @Override
    public void onRun () throws Throwable {

        // Only the most recently created job for the same cart and items runs; older duplicates return silently.
        final Integer latestJobId = latestJobIds.get(requestKey);
        // Comparing an Integer to an int unboxes it, so this is a numeric comparison. A job runs
        // when no entry exists or when its own id is the stored one.
        if (latestJobId != null && latestJobId != jobId) return;

        runCount++;

        try {

            final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS).writeTimeout
                            (120, TimeUnit.SECONDS).readTimeout
                            (120, TimeUnit.SECONDS).build();
            final SharedPreferences sharedPreferences = getApplicationContext ().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            final String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            final MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            final String url = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_SELLER_DISPATCH_ITEMS;

            final JSONObject jsonObject = new JSONObject();
            RequestBody body;

            jsonObject.put("cartId", cartId);
            final StringBuilder idList = new StringBuilder ("");

            for (final String itemId : itemIds) {

                idList.append(itemId);
                idList.append(",");
            }

            // Trace: items ["7", "9"] build "7,9," and the trailing comma is cut to give "7,9". An
            // empty list leaves "" and the cut is skipped.
            String itemIdList = idList.toString();
            if (itemIdList.length() > 0) {
                itemIdList = itemIdList.substring(0, itemIdList.length() - 1);
            }

            jsonObject.put("cartItemIdList", itemIdList);

            // The whole JSON text is encrypted and sent as plain text, and the reply is decrypted
            // before it is parsed.
            body = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));

            final Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            final String streamString = httpClient.newCall(request).execute().body().string();
            final String result = CryptoUtils.decrypt(streamString);

            // A reply that decrypts to null, or one that carries the unavailable marker, is
            // reported as a plain ERROR with no detail.
            if (result == null) {

                EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR, null));
                return;
            }

            if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR, null));
                return;
            }

            try {

                final JSONObject dataObject = new JSONObject(result);

                if (dataObject.has("status") && dataObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                    EventBus.getDefault().post(new ResourcePair(AppConstants.SUCCESS, null));
                } else {

                    // A JSON null "data" counts as absent, so the error event then carries no
                    // detail rather than the text "null".
                    if (dataObject.has("data") && !dataObject.isNull("data")) {

                        final String error = dataObject.getString("data");

                        EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR, error));
                    } else {

                        EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR, null));
                    }
                }
            } catch (final Exception e) {

                e.printStackTrace();
                EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR, null));
            }
        } catch (final SocketTimeoutException sste) {

            // A timeout is reported the same way as any other failure, as ERROR with no detail.
            sste.printStackTrace();

            EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR, null));
        } catch (final Exception ex) {

            ex.printStackTrace();

            EventBus.getDefault().post(new ResourcePair(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable (final Throwable throwable, final int i, final int i1) {
        // onRun catches every Exception itself, so only throwables that escape those catches reach
        // this hook.
        return null;
    }
}
