/*
 * Fetches one ongoing marketplace order by id and posts the result as a NamedTarget on the default
 * EventBus. onRun sends a GET request with the stored access token and passes the reply body
 * through CryptoUtils.decrypt. On success it builds an OngoingOrder from the cart summary, the
 * order items and the remaining cancel time. An invalid-token reply triggers one token refresh
 * through the base job, followed by a single re-run. Other failures post a status constant with a
 * null target.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NamedTarget;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.cart.CartSummary;
import app.cart.OngoingOrder;
import app.cart.OrderItem;
import app.events.AuthRefreshCompletedEvent;
import org.json.JSONArray;
import org.json.JSONObject;

public class OngoingOrderJob2 extends BaseJob {

    private final static String TAG = "OngoingOrderJob2";
    /**
     * Shared by every OngoingOrderJob2 in the process. Each new instance takes the next value, so
     * only the newest one runs its request.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Counts onRun entries for this instance, including the re-run made after a token refresh.
     */
    private int attemptCount;

    private final long orderId;

    public OngoingOrderJob2(long orderId) {
        this.orderId = orderId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Skip if a newer job of this type has been created since.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;

        // Counted before any request, so the re-run after a refresh sees 2 and cannot refresh
        // again.
        attemptCount++;

        try{

            OkHttpClient httpClient = (new OkHttpClient.Builder())
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String httpUrl = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_ONGOING_ORDER_BY_ID;

            // String.replace swaps every "{id}" placeholder. For example, orderId 42 turns
            // ".../{id}" into ".../42".
            String url = httpUrl.replace("{id}", orderId + "");

            Request request = (new Request.Builder())
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String responseBodyStr = httpClient.newCall(request).execute().body().string();

            // The body is decrypted before any check, so the unavailable test and the JSON parsing
            // both see the decrypted text. A null result reaches the else branch below and posts
            // ERROR.
            responseBodyStr = CryptoUtils.decrypt(responseBodyStr);

            if (responseBodyStr != null) {

                if(responseBodyStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                    EventBus.getDefault().post(new NamedTarget(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                    return;
                }


                try {

                    JSONObject jsonObject = new JSONObject(responseBodyStr);

                    new ArrayList<>();

                    if(jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                        String status = jsonObject.getString("status");

                        // data must hold a cart object, an items array and
                        // orderCancelRemainingTime. If any one is missing, an exception is thrown
                        // and reported as ERROR.
                        JSONObject dataObj = jsonObject.getJSONObject("data");

                        JSONObject cartObj = dataObj.getJSONObject("cart");

                        JSONArray itemsArr = dataObj.getJSONArray("items");

                        long orderCancelRemainingTime = dataObj.getLong("orderCancelRemainingTime");

                        CartSummary cartSummary = new CartSummary().fromJson(cartObj);

                        ArrayList<OrderItem> orderItems = new ArrayList<>();

                        for(int i = 0; i<itemsArr.length(); i++){

                            JSONObject currentItemObj = itemsArr.getJSONObject(i);

                            Iterator<String> iter = currentItemObj.keys();

                            while (iter.hasNext()) {
                                String key = iter.next();
                            }
                            // Items are parsed by OrderItem.fromJson in array order, so orderItems
                            // keeps the server's ordering.
                            OrderItem orderItem = new OrderItem().fromJson(currentItemObj);
                            orderItems.add(orderItem);
                        }

                        // The remaining cancel time is passed to OngoingOrder exactly as the
                        // server sent it.
                        OngoingOrder ongoingOrder = new OngoingOrder(cartSummary, orderItems, orderCancelRemainingTime);

                        NamedTarget v = new NamedTarget(status, ongoingOrder);
                        EventBus.getDefault().post(v);
                    }else if(jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)){
                        // The first run has attemptCount 1 and may refresh. The re-run has 2, so a
                        // repeated invalid-token reply posts ERROR.
                        if(attemptCount < 2){

                            //invalid token
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){

                                // The re-run uses this same instance and repeats the whole
                                // request, decryption included. Its own posted event is the
                                // result.
                                onRun();

                            } else {
                                EventBus.getDefault().post(new NamedTarget(AppConstants.INVALID_TOKEN, null));
                            }
                        }else {
                            EventBus.getDefault().post(new NamedTarget(AppConstants.ERROR, null));
                        }
                    } else{
                        // Covers a non-success reply that is not an invalid-token error, including
                        // replies with no status.
                        NamedTarget v = new NamedTarget(AppConstants.ERROR, null);
                        EventBus.getDefault().post(v);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NamedTarget(AppConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new NamedTarget(AppConstants.ERROR, null));
            }

        }catch (Exception e){
            // Failures in building the client or request, in the network call or in decryption
            // become an ERROR event instead of a thrown exception.
            EventBus.getDefault().post(new NamedTarget(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
