/*
 * Loads one page of the user's past marketplace orders, filtered by a search text, and posts the
 * result on the default EventBus as a NamedItemList2. A run sends an authorized GET and decrypts
 * the reply. On a success status it turns each element of the data array into an OngoingOrder
 * built from a CartSummary and a list of OrderItems. An invalid-token reply makes the job refresh
 * the token through refreshAuthToken and call onRun again on the same instance, which is why the
 * attempt counter is an instance field. A static counter lets only the newest job do work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NamedItemList2;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.cart.CartSummary;
import app.cart.OngoingOrder;
import app.cart.OrderItem;
import app.events.AuthRefreshCompletedEvent;
import kotlin.text.Charsets;

public class PastOrdersJob extends BaseJob {

    private static final String TAG = "PastOrdersJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    private final int page;
    private final String search;
    private long timestamp;
    /**
     * Counts onRun calls on this instance, including the call made after a token refresh, and
     * decides whether another refresh is allowed.
     */
    private int retryCount;

    public PastOrdersJob(int page, final String search) {
        super();
        instanceId = instanceCounter.incrementAndGet();
        this.page = page;
        this.search = search;
        this.timestamp = this.timestamp;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does any work.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        // Counted before the request, so the first pass sees 1 and the pass after a refresh sees
        // 2.
        retryCount++;

        NamedItemList2 namedItemList2 = null;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS).build();

            SharedPreferences sp = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // A search of "red shoes" becomes "red+shoes". A null search makes encode throw, and
            // the outer catch reports that as ERROR.
            String s = URLEncoder.encode(search, Charsets.UTF_8.name());

            // For page 2 and that search, this appends "?page=2&search=red+shoes" to the endpoint.
            String URL = AppConstants.BASE_URL
                    + AppConstants.GET_MARKETPLACE_GET_PAST_ORDERS
                    + "?page=" + page
                    + "&search=" + s;

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sp.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(URL)
                    .build();

            String responseBody = client.newCall(request).execute()
                    .body().string();
            responseBody = CryptoUtils.decrypt(responseBody);

            if (responseBody != null) {
                if (responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    namedItemList2 = new NamedItemList2(AppConstants.TEMPORARILY_UNAVAILABLE, null);
                    EventBus.getDefault().post(namedItemList2);
                } else {
                    try {
                        JSONObject jResponse = new JSONObject(responseBody);

                        ArrayList<OngoingOrder> orderItems = new ArrayList<>();

                        // has() is checked first, so a reply without "status" falls through to the
                        // error test instead of throwing here.
                        if (jResponse.has("status")
                                && jResponse.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jResponse.getString("status");

                            // Each element must hold a "cart" object and an "items" array. If one
                            // is missing, an exception is thrown and the catch below drops the
                            // whole page and posts ERROR.
                            JSONArray itemsArray = jResponse.getJSONArray("data");
                            int len = itemsArray.length();
                            for (int i = 0; i < len; ++i) {
                                final JSONObject order = itemsArray.getJSONObject(i);
                                final JSONObject cart = order.getJSONObject("cart");
                                final JSONArray items = order.getJSONArray("items");

                                final CartSummary cartSummary = new CartSummary().fromJson(cart);
                                final ArrayList<OrderItem> orderItems1 = new ArrayList<>();

                                for (int j = 0, orderLen = items.length(); j < orderLen; ++j) {
                                    final JSONObject innerObject = items.getJSONObject(j);

                                    // The keys are walked through but not used.
                                    Iterator<String> keysItr = innerObject.keys();
                                    while (keysItr.hasNext()) {
                                        String key = keysItr.next();
                                    }

                                    // The item is parsed from the same array element that
                                    // innerObject refers to.
                                    orderItems1.add(new OrderItem().fromJson(items.getJSONObject(j)));
                                }

                                // The list keeps the order of the server's array.
                                orderItems.add(new OngoingOrder(cartSummary, orderItems1, 0L));
                            }
                            // An empty data array still posts the success status with an empty
                            // list.
                            namedItemList2 = new NamedItemList2(status, orderItems);
                            EventBus.getDefault().post(namedItemList2);
                        } else if (jResponse.has("error")
                                && jResponse.getString("error").equalsIgnoreCase(
                                AppConstants.INVALID_TOKEN)) {
                            // Refresh the token and run again, at most twice.
                            if (retryCount < 2) {
                                // Blocks until the refresh finishes. A null result or a
                                // non-success status posts INVALID_TOKEN without a rerun.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null
                                        && refreshResult.getStatus().equalsIgnoreCase(
                                        AppConstants.SUCCESS)) {
                                    // The nested run raises the counter to 2, repeats the
                                    // newest-job check and posts its own event. If it gets an
                                    // invalid token again, it posts ERROR because 2 is not below
                                    // 2. Nothing further runs in this call after it returns.
                                    onRun();
                                } else {
                                    namedItemList2 = new NamedItemList2(
                                            AppConstants.INVALID_TOKEN, null);
                                    EventBus.getDefault().post(namedItemList2);
                                }
                            } else {
                                namedItemList2 = new NamedItemList2(AppConstants.ERROR, null);
                                EventBus.getDefault().post(namedItemList2);
                            }
                        } else {
                            namedItemList2 = new NamedItemList2(AppConstants.ERROR, null);
                            EventBus.getDefault().post(namedItemList2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        namedItemList2 = new NamedItemList2(AppConstants.ERROR, null);
                        EventBus.getDefault().post(namedItemList2);
                    }
                }
            } else {
                namedItemList2 = new NamedItemList2(AppConstants.ERROR, null);
                EventBus.getDefault().post(namedItemList2);
            }
        } catch (Exception e) {
            // Covers URL encoding, the network call and decryption failures, which all surface as
            // ERROR.
            namedItemList2 = new NamedItemList2(AppConstants.ERROR, null);
            EventBus.getDefault().post(namedItemList2);
        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Exceptions are caught inside onRun, so only throwables that are not Exceptions reach
        // this method.
        return null;
    }
}
