package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ApiResult;
import app.events.AuthRefreshCompletedEvent;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Accepts or rejects one ordered item for the seller's shop and posts an ApiResult with the status and server message.
 */
public class UpdateShopItemStatusJob extends BaseJob {
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private static final ConcurrentHashMap<Long, Integer> latestSequenceByItem = new ConcurrentHashMap<>();
    private final int sequence = instanceCounter.incrementAndGet();
    private int retryCount;
    private final long instanceId;
    private final long orderId;
    private final boolean accepted;
    private final long cartId;

    public UpdateShopItemStatusJob(long instanceId, long orderId, boolean accepted, long cartId) {
        this.instanceId = instanceId;
        this.orderId = orderId;
        this.accepted = accepted;
        this.cartId = cartId;
        latestSequenceByItem.put(instanceId, sequence);
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Integer latestSequence = latestSequenceByItem.get(instanceId);
        if (latestSequence != null && latestSequence != sequence) {
            return;
        }
        retryCount++;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_SELLER_SHOP_ITEM_STATUS_UPDATE;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(new JSONObject()
                    .put("instanceId", instanceId)
                    .put("orderId", orderId)
                    .put("accepted", accepted)
                    .put("cartId", cartId)
                    .toString()));

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            String response = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());

            if (response == null) {
                EventBus.getDefault().post(new ApiResult(AppConstants.ERROR, null, 0, ""));
                return;
            }
            if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ApiResult(AppConstants.TEMPORARILY_UNAVAILABLE, null, 0, ""));
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                String status = jsonObject.getString("status");
                EventBus.getDefault().post(new ApiResult(status, jsonObject.optString("message", null), jsonObject.optInt("responseCode", 0), ""));
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new ApiResult(AppConstants.INVALID_TOKEN, null, 0, ""));
                    }
                } else {
                    EventBus.getDefault().post(new ApiResult(AppConstants.ERROR, null, 0, ""));
                }
            } else if (jsonObject.has("status")) {
                EventBus.getDefault().post(new ApiResult(jsonObject.getString("status"), jsonObject.optString("message", null), jsonObject.optInt("responseCode", 0), ""));
            } else {
                EventBus.getDefault().post(new ApiResult(AppConstants.ERROR, null, 0, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ApiResult(AppConstants.ERROR, null, 0, ""));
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
