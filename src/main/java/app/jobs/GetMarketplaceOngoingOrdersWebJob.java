package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import app.cart.CartSummary;
import app.cart.OngoingOrder;
import app.cart.OrderItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.GetMarketplaceOngoingOrdersWebJobCompletedEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Loads one page of the buyer's ongoing marketplace orders matching a search text and posts a GetMarketplaceOngoingOrdersWebJobCompletedEvent.
 */
public class GetMarketplaceOngoingOrdersWebJob extends BaseJob {
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet();
    private int retryCount;
    private final int page;
    private final String search;

    public GetMarketplaceOngoingOrdersWebJob(int page, String search) {
        this.page = page;
        this.search = search;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (instanceCounter.get() != 0 && sequence != instanceCounter.get()) {
            return;
        }
        retryCount++;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_GET_ONGOING_ORDERS + "?page=" + page + "&search=" + URLEncoder.encode(search, "UTF-8");
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String response = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());

            if (response == null) {
                EventBus.getDefault().post(new GetMarketplaceOngoingOrdersWebJobCompletedEvent(AppConstants.ERROR, null));
                return;
            }
            if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new GetMarketplaceOngoingOrdersWebJobCompletedEvent(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                String status = jsonObject.getString("status");
                JSONArray data = jsonObject.getJSONArray("data");
                ArrayList<OngoingOrder> orders = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject order = data.getJSONObject(i);
                    JSONArray items = order.getJSONArray("items");
                    ArrayList<OrderItem> orderItems = new ArrayList<>();
                    for (int j = 0; j < items.length(); j++) {
                        orderItems.add(new OrderItem().fromJson(items.getJSONObject(j)));
                    }
                    orders.add(new OngoingOrder(new CartSummary().fromJson(order.getJSONObject("cart")), orderItems, order.getLong("orderCancelRemainingTime")));
                }
                EventBus.getDefault().post(new GetMarketplaceOngoingOrdersWebJobCompletedEvent(status, orders));
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new GetMarketplaceOngoingOrdersWebJobCompletedEvent(AppConstants.INVALID_TOKEN, null));
                    }
                } else {
                    EventBus.getDefault().post(new GetMarketplaceOngoingOrdersWebJobCompletedEvent(AppConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new GetMarketplaceOngoingOrdersWebJobCompletedEvent(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new GetMarketplaceOngoingOrdersWebJobCompletedEvent(AppConstants.ERROR, null));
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
