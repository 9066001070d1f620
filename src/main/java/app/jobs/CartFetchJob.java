/*
 * Fetches the consumer's marketplace cart with an authorized GET, decrypts the reply and reports
 * the result as an ItemBundle on the default EventBus. The bundle carries a status string and, on
 * success, the cart items, the cart summary and the order-cancel remaining time. A static counter
 * shared by all instances lets only the most recently constructed job send the request. The
 * per-instance attempts count allows one token refresh followed by a re-entry into onRun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.cart.CartItem;
import app.cart.CartSummary;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ItemBundle;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.*;

public class CartFetchJob extends BaseJob {
    private static final String TAG = "CartFetchJob";
    /**
     * Takes the counter value after incrementing, so the first instance gets 1, the second 2, and
     * so on; onRun compares it with the counter's current value.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Shared by every instance of this class; after any construction its value equals the newest
     * instance's id.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Counts entries into onRun on this instance, including the recursive re-entry, so the
     * INVALID_TOKEN branch refreshes the token at most once.
     */
    private int attempts;

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int currentRunCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance performs the request
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get())
            return;
        // Counted only after the guard, so an instance that is skipped records no attempt.
        attempts++;
        try {
            // A new client with 60-second connect, read and write timeouts is built on every run,
            // including the re-entry after a refresh.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String url = BASE_URL + GET_MARKETPLACE_CONSUMER_CART;
            // The stored access token is sent as the Authorization header; when none is stored,
            // the header value is the empty string.
            Request request = new Request.Builder()
                    .header(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""))
                    .get().url(url).build();
            // Any exception from the call, the body read or decryption goes to the outer catch and
            // posts ERROR; a null result from decrypt is also reported as ERROR.
            String decryptedResult = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());
            if (decryptedResult == null)
                EventBus.getDefault().post(new ItemBundle(ERROR, null, null, 0));
            else if (decryptedResult.contains(TEMPORARILY_UNAVAILABLE))
                EventBus.getDefault().post(new ItemBundle(TEMPORARILY_UNAVAILABLE, null, null, 0));
            else {
                try {
                    JSONObject jsonObject = new JSONObject(decryptedResult);
                    // Success needs a status equal to SUCCESS ignoring case; the server's own
                    // status string is forwarded, so its case may differ from SUCCESS.
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                        String status = jsonObject.getString("status");
                        // data must hold items, cart and orderCancelRemainingTime; a missing key
                        // throws JSONException, which the catch below turns into ERROR, so no
                        // partial bundle is posted.
                        JSONObject jo = jsonObject.getJSONObject("data");
                        ArrayList<CartItem> arr = new ArrayList<>();
                        JSONArray items = jo.getJSONArray("items");
                        JSONObject summary = jo.getJSONObject("cart");
                        long ort = jo.getLong("orderCancelRemainingTime");
                        CartSummary cartSummary = new CartSummary().fromJson(summary);
                        // Items keep server order; an empty items array still posts a success
                        // bundle with an empty list.
                        for (int i = 0; i < items.length(); i++)
                            arr.add(new CartItem().fromJson(items.getJSONObject(i)));
                        EventBus.getDefault().post(new ItemBundle(status, arr, cartSummary, ort));
                    } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                        // Retry once after a successful token refresh
                        if (attempts < 2) {
                            // After a successful refresh onRun runs again with attempts at 2, so a
                            // second INVALID_TOKEN posts ERROR instead of refreshing again; a null
                            // or failed refresh posts INVALID_TOKEN.
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS))
                                onRun();
                            else
                                EventBus.getDefault().post(new ItemBundle(INVALID_TOKEN, null, null, 0));
                        } else
                            EventBus.getDefault().post(new ItemBundle(ERROR, null, null, 0));
                    } else
                        EventBus.getDefault().post(new ItemBundle(ERROR, null, null, 0));
                } catch (Exception x) {
                    // Parse failures are logged, unlike the outer catch, and reported as ERROR.
                    x.printStackTrace();
                    EventBus.getDefault().post(new ItemBundle(ERROR, null, null, 0));
                }
            }
        } catch (Exception x) {
            // Network, I/O and decryption exceptions end here and post ERROR without logging.
            EventBus.getDefault().post(new ItemBundle(ERROR, null, null, 0));
        }
    }
}
