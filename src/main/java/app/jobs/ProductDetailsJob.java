package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.ProductQuantityEvent;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Looks up the available quantity for one marketplace product and posts a ProductQuantityEvent.
 */
public class ProductDetailsJob extends BaseJob {
    private static final String TAG = "g3";
    private static final AtomicInteger runCounter = new AtomicInteger(0);
    private final int runId = runCounter.incrementAndGet();

    private long productId;

    private int retryCount;


    public ProductDetailsJob(long productId) {
        this.productId = productId;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int currentRun, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.q_2 s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void n() throws Throwable {
        // A superseded instance exits here without posting any event.
        if (runId != runCounter.get()) return;

        retryCount++;

        try {

            a0_2 httpClient = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            SharedPreferences paymasterPrefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_PRODUCT_DETAILS_FROM_ID;
            // Fills the {product_id} placeholder in the path template; for example, 42 gives
            // ".../42/..." when that template is present.
            url = url.replace("{product_id}", productId+"");

            c0_2 httpRequest = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, paymasterPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();

            String resp = httpClient.b(httpRequest).i().a().E();

            if (resp != null) {

                if (!resp.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){

                    try {

                        JSONObject jsonObject = new JSONObject(resp);

                        if (jsonObject.has("status") &&
                                jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS))
                        {
                            String status = jsonObject.getString("status");

                            JSONObject data = jsonObject.getJSONObject("data");

                            // A missing or non-numeric qty throws and is reported as ERROR with a
                            // quantity of 0.
                            int qty = data.getInt("qty");

                                c_2.c().l(new ProductQuantityEvent(status, qty));

                        } else if (jsonObject.has("error") &&
                                jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // Only one refresh-and-retry happens, because the recursive call
                            // increments retryCount to 2.
                            if (retryCount < 2) {

                                if (refreshAuthToken() == null ||
                                        !refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                                    // Every failure event carries a quantity of 0, so receivers
                                    // should check the status before trusting qty.
                                    c_2.c().l(new ProductQuantityEvent(AppConstants.INVALID_TOKEN, 0));

                                } else {

                                    n();
                                }

                            } else {

                                c_2.c().l(new ProductQuantityEvent(AppConstants.ERROR, 0));

                            }

                        } else {

                            c_2.c().l(new ProductQuantityEvent(AppConstants.ERROR, 0));
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        c_2.c().l(new ProductQuantityEvent(AppConstants.ERROR, 0));
                    }

                } else {

                    c_2.c().l(new ProductQuantityEvent(AppConstants.TEMPORARILY_UNAVAILABLE, 0));

                }

            } else {

                c_2.c().l(new ProductQuantityEvent(AppConstants.ERROR, 0));

            }

        } catch (Exception ex) {

            c_2.c().l(new ProductQuantityEvent(AppConstants.ERROR, 0));

        }
    }
}
