/*
 * Looks up the available quantity of one marketplace product by id with an authenticated GET and
 * posts a ProductQuantityEvent carrying a status and the quantity. Success carries the server's
 * qty; every other outcome carries 0 with TEMPORARILY_UNAVAILABLE, INVALID_TOKEN or ERROR, so
 * subscribers must check the status rather than the number. An invalid-token reply triggers one
 * refresh through refreshAuthToken and a recursive onRun, limited by retryCount.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.ProductQuantityEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ProductDetailsJob extends BaseJob {
    private static final String TAG = "ProductDetailsJob";
    private static final AtomicInteger runCounter = new AtomicInteger(0);
    private final int runId = runCounter.incrementAndGet();

    private long productId;

    /**
     * Raised on each onRun call, including the rerun after a refresh, and read to permit only one
     * refresh.
     */
    private int retryCount;


    public ProductDetailsJob(long productId) {
        this.productId = productId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int currentRun, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently constructed job of this class passes; older ones return without
        // posting.
        if (runCounter.get() != 0 && runId != runCounter.get()) return;

        retryCount++;

        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences paymasterPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_PRODUCT_DETAILS_FROM_ID;
            // Fills the {product_id} placeholder in the endpoint template; for product 42 that
            // segment becomes 42.
            url = url.replace("{product_id}", productId+"");

            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, paymasterPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String resp = httpClient.newCall(httpRequest).execute().body().string();

            if (resp != null) {

                if (!resp.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){

                    try {

                        JSONObject jsonObject = new JSONObject(resp);

                        if (jsonObject.has("status") &&
                                jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS))
                        {
                            String status = jsonObject.getString("status");

                            JSONObject data = jsonObject.getJSONObject("data");

                            // getInt throws if qty is absent or cannot be converted to an int, and
                            // the inner catch turns that into ERROR with quantity 0.
                            int qty = data.getInt("qty");

                                EventBus.getDefault().post(new ProductQuantityEvent(status, qty));

                        } else if (jsonObject.has("error") &&
                                jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // The first pass sees retryCount 1 and may refresh; the rerun sees 2,
                            // so a repeated token error posts ERROR.
                            if (retryCount < 2) {

                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult == null ||
                                        !refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                                    EventBus.getDefault().post(new ProductQuantityEvent(AppConstants.INVALID_TOKEN, 0));

                                } else {

                                    onRun();
                                }

                            } else {

                                EventBus.getDefault().post(new ProductQuantityEvent(AppConstants.ERROR, 0));

                            }

                        } else {

                            EventBus.getDefault().post(new ProductQuantityEvent(AppConstants.ERROR, 0));
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        EventBus.getDefault().post(new ProductQuantityEvent(AppConstants.ERROR, 0));
                    }

                } else {

                    EventBus.getDefault().post(new ProductQuantityEvent(AppConstants.TEMPORARILY_UNAVAILABLE, 0));

                }

            } else {

                EventBus.getDefault().post(new ProductQuantityEvent(AppConstants.ERROR, 0));

            }

        } catch (Exception ex) {

            // Network failures and timeouts from execute are reported as ERROR with quantity 0.
            EventBus.getDefault().post(new ProductQuantityEvent(AppConstants.ERROR, 0));

        }
    }
}
