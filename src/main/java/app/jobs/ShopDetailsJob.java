/*
 * Fetches the marketplace shop details with an authenticated GET, decrypts the reply and posts the
 * result as a ShopDetailsEvent on the default EventBus. On success it builds a MarketplaceShop
 * from data.shop and reads three subscription fields, each left at its default when absent or
 * null. An invalid-token reply triggers one refresh through refreshAuthToken and a nested rerun on
 * the same instance, bounded by retryCount. Failures are posted with the matching status, a null
 * shop, false flags and a zero fee. A static counter lets only the newest instance run.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ShopDetailsEvent;
import app.cart.MarketplaceShop;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ShopDetailsJob extends BaseJob {

    private static final String TAG = "ShopDetailsJob";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int instanceId;
    /**
     * Incremented on each run, the nested rerun included, so it reaches 2 on the rerun and blocks
     * a second refresh.
     */
    private int retryCount;

    public ShopDetailsJob() {
        instanceId = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance of this job does the request
        if(instanceCounter.get() != 0 && instanceId != instanceCounter.get()){
            return;
        }
        retryCount++;

        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();
            Context context = getApplicationContext();
            SharedPreferences mPreferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


            String api = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_SHOP_DETAILS;


            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, mPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get().url(api)
                    .build();
            String responseString = client.newCall(request).execute().body().string();

            // The reply is decrypted before any check, so the marker test and JSON parsing below
            // both see plain text.
            String responseT = CryptoUtils.decrypt(responseString);
            responseString = responseT;

            if (responseString != null) {
                // The substring test comes before parsing, so it also catches replies that are not
                // JSON at all.
                if(!responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        if(jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = jsonObject.getString("status");

                            // getJSONObject throws when data is missing or not an object, and the
                            // inner catch turns that into an ERROR event.
                            JSONObject mJsonObject = jsonObject.getJSONObject("data");

                            // Defaults reported when a field is absent or JSON null: no shop,
                            // false for both flags and a fee of 0.0.
                            MarketplaceShop marketplaceShop = null;
                            boolean paidSubscription=false, debt=false;
                            double subscriptionFee=0.0;


                            if(mJsonObject.has("shop") && !mJsonObject.isNull("shop")) {
                                // The event carries the MarketplaceShop built by fromJson from
                                // data.shop.
                                marketplaceShop = new MarketplaceShop().fromJson(mJsonObject.getJSONObject("shop"));

                                JSONObject mshop = mJsonObject.getJSONObject("shop");
                                Iterator<String> keys = mshop.keys();
                                while(keys.hasNext())
                                {
                                    String key = keys.next();
                                }
                            }

                            if(mJsonObject.has("monthlySubscriptionPaid") && !mJsonObject.isNull("monthlySubscriptionPaid")) {
                                paidSubscription = mJsonObject.getBoolean("monthlySubscriptionPaid");
                            }

                            if(mJsonObject.has("latestSubscriptionPaymentDate") && !mJsonObject.isNull("latestSubscriptionPaymentDate")) {
                                // The debt flag is read with getBoolean from
                                // latestSubscriptionPaymentDate. A value that cannot be read as a
                                // boolean makes it throw, and the inner catch posts ERROR.
                                debt = mJsonObject.getBoolean("latestSubscriptionPaymentDate");
                            }

                            if(mJsonObject.has("monthlySubscriptionAmount") && !mJsonObject.isNull("monthlySubscriptionAmount")) {
                                // Example: a monthlySubscriptionAmount of 15 is read as 15.0, and
                                // a missing one leaves 0.0.
                                subscriptionFee = mJsonObject.getDouble("monthlySubscriptionAmount");
                            }

                            ShopDetailsEvent r = new ShopDetailsEvent(status, marketplaceShop, paidSubscription, debt, subscriptionFee);
                            EventBus.getDefault().post(r);
                        }else{
                            if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // Example: the first run has retryCount 1, so it refreshes and
                                // reruns. The rerun has 2 and, if the token is still invalid,
                                // posts ERROR.
                                if (retryCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){
                                        // The nested run posts its own event. If a newer instance
                                        // was created meanwhile, its instance check returns early
                                        // and no event is posted for this run.
                                        onRun();
                                    }else{
                                        ShopDetailsEvent r = new ShopDetailsEvent(AppConstants.INVALID_TOKEN, null, false, false, 0);
                                        EventBus.getDefault().post(r);
                                    }
                                } else {
                                    ShopDetailsEvent r = new ShopDetailsEvent(AppConstants.ERROR, null, false, false, 0);
                                    EventBus.getDefault().post(r);
                                }

                            } else {
                                ShopDetailsEvent r = new ShopDetailsEvent(AppConstants.ERROR, null, false, false, 0);
                                EventBus.getDefault().post(r);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShopDetailsEvent r = new ShopDetailsEvent(AppConstants.ERROR, null, false, false, 0);
                        EventBus.getDefault().post(r);
                    }
                }else {
                    ShopDetailsEvent r = new ShopDetailsEvent(AppConstants.TEMPORARILY_UNAVAILABLE, null, false, false,0);
                    EventBus.getDefault().post(r);
                }
            } else {
                ShopDetailsEvent r = new ShopDetailsEvent(AppConstants.ERROR, null, false, false, 0);
                EventBus.getDefault().post(r);
            }

        }catch (Exception e){
            // Unlike the inner catch, this one posts ERROR without printing the stack trace. It
            // covers network failures and errors while building the request or reading
            // preferences.
            ShopDetailsEvent r = new ShopDetailsEvent(AppConstants.ERROR, null, false, false, 0);
            EventBus.getDefault().post(r);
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
