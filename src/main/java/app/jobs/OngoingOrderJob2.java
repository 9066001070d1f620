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
import eventbus.EventBus;
import http.HttpClient;
import http.HttpRequest;
import marketplace.CartSummary;
import marketplace.OngoingOrder;
import marketplace.OrderItem;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one ongoing marketplace order by id, decrypting the response body, and posts a NamedTarget
 * holding the cart, items and cancel window.
 */
public class OngoingOrderJob2 extends BaseJob {

    private final static String TAG = "z2";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    private int attemptCount;

    private final long orderId;

    public OngoingOrderJob2(long orderId) {
        this.orderId = orderId;
    }

    @Override
    public void l() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void n() throws Throwable {

        // Skip if a newer job of this type has been created since.
        if (instanceId != instanceCounter.get()) return;

        attemptCount++;

        try{

            HttpClient httpClient = (new HttpClient.HttpClientBuilder())
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            SharedPreferences sharedPreferences = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String httpUrl = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_ONGOING_ORDER_BY_ID;

            // The endpoint template carries an "{id}" placeholder; e.g. orderId 42 turns
            // ".../orders/{id}" into ".../orders/42".
            String url = httpUrl.replace("{id}", orderId + "");

            HttpRequest request = (new HttpRequest.HttpRequestBuilder())
                    .a(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();

            String responseBodyStr = httpClient.b(request).i().a().E();

            // Decryption happens before the null and outage checks, so those markers are matched
            // against the decrypted text.
            responseBodyStr = CryptoUtils.decrypt(responseBodyStr);

            if (responseBodyStr != null) {

                if(responseBodyStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                    EventBus.c().l(new NamedTarget(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                    return;
                }


                try {

                    JSONObject jsonObject = new JSONObject(responseBodyStr);

                    new ArrayList<>();

                    if(jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                        String status = jsonObject.getString("status");

                        JSONObject dataObj = jsonObject.getJSONObject("data");

                        JSONObject cartObj = dataObj.getJSONObject("cart");

                        JSONArray itemsArr = dataObj.getJSONArray("items");

                        // The remaining cancel time is passed through as received; its unit is
                        // whatever the server sends.
                        long orderCancelRemainingTime = dataObj.getLong("orderCancelRemainingTime");

                        CartSummary cartSummary = new CartSummary().parseJson(cartObj);

                        ArrayList<OrderItem> orderItems = new ArrayList<>();

                        // A single malformed item throws and discards the whole order, posting
                        // ERROR.
                        for(int i = 0; i<itemsArr.length(); i++){

                            JSONObject currentItemObj = itemsArr.getJSONObject(i);

                            Iterator<String> iter = currentItemObj.keys();

                            while (iter.hasNext()) {
                                String key = iter.next();
                            }
                            OrderItem orderItem = new OrderItem().parseJson(currentItemObj);
                            orderItems.add(orderItem);
                        }

                        OngoingOrder ongoingOrder = new OngoingOrder(cartSummary, orderItems, orderCancelRemainingTime);

                        NamedTarget v = new NamedTarget(status, ongoingOrder);
                        EventBus.c().l(v);
                    }else if(jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)){
                        // attemptCount persists across the inline rerun below, which caps token
                        // refreshes at one per job.
                        if(attemptCount < 2){

                            //invalid token
                            if(refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){

                                n();

                            } else {
                                EventBus.c().l(new NamedTarget(AppConstants.INVALID_TOKEN, null));
                            }
                        }else {
                            EventBus.c().l(new NamedTarget(AppConstants.ERROR, null));
                        }
                    } else{
                        NamedTarget v = new NamedTarget(AppConstants.ERROR, null);
                        EventBus.c().l(v);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.c().l(new NamedTarget(AppConstants.ERROR, null));
                }
            } else {
                EventBus.c().l(new NamedTarget(AppConstants.ERROR, null));
            }

        }catch (Exception e){
            EventBus.c().l(new NamedTarget(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
