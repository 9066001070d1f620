/*
 * Sends one add-to-cart request for a product and quantity and reports the outcome to EventBus
 * subscribers as an AddToCartResult. A run makes one encrypted POST with the stored access token,
 * decrypts the reply and picks a result status from the reply's fields. On success it also updates
 * the cart quantities cached in shared preferences before posting. If the server reports an
 * invalid token, it calls the inherited refreshAuthToken and reruns itself once. A run that is not
 * the most recently created instance returns without sending anything or posting an event.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AddToCartResult;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AddToCartJob extends BaseJob {
    private static final String TAG = "AddToCartJob";
    /**
     * Shared by every instance in the process. Each constructor increments it, so the newest job
     * always holds the highest id.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int jobId;
    private long shopProductId;
    private int quantity;

    /**
     * Counts runs of this instance, including the recursive rerun after a token refresh. The
     * invalid-token branch uses it to allow only one refresh.
     */
    private int attemptCount;
    private SharedPreferences.Editor editor;

    public AddToCartJob(long shopProductId, int quantity) {
        this.jobId = instanceCounter.incrementAndGet();
        this.shopProductId = shopProductId;
        this.quantity = quantity;
    }

    @Override
    public void onRun() throws Throwable {
        // Once any job has been constructed the counter is at least 1, so the first test passes
        // and only the id comparison decides. Example: if jobs 1 and 2 exist when job 1 runs, the
        // counter is 2, so job 1 returns at once and posts no result.
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) return;
        attemptCount++;

        try {

            // A 120-second timeout on connect, write or read ends in the SocketTimeoutException
            // handler below.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            editor = sharedPreferences.edit();

            // The body is ciphertext from CryptoUtils.encrypt, not JSON, so it is sent as plain
            // text.
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_ADD_PRODUCT_TO_CART;

            JSONObject jo = new JSONObject();
            jo.put("shopProductId", shopProductId);
            jo.put("qty", quantity);

            RequestBody requestBody = RequestBody.create(JSON, CryptoUtils.encrypt(jo.toString())) ;
            // refreshAuthToken stores ACCESS_TOKEN with its "Bearer " prefix, so the stored value
            // is sent unchanged as the header.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(url)
                    .build();

            // The reply body is encrypted and is decrypted before any check or parse.
            String response = CryptoUtils.decrypt(
                    httpClient.newCall(request).execute().body().string());

            // An empty reply and the temporarily-unavailable marker produce the same generic
            // ERROR, with response code 0.
            if (response == null || response.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new AddToCartResult(AppConstants.ERROR, null, 0, ""));
                return;
            } else if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new AddToCartResult(AppConstants.ERROR, null, 0, ""));
                return;
            }

            try {

                int responseCode;
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                    // The cart cache is a JSON object keyed by product id as a string, with the
                    // quantity as the value. Example: stored {"12":1}, adding product 12 with
                    // quantity 3 gives {"12":3}, replacing the old quantity rather than adding to
                    // it.
                    JSONObject cartItems = new JSONObject(sharedPreferences.getString("MARKETPLACE_CART_ITEMS", new JSONObject().toString()));
                    cartItems.put(shopProductId + "", quantity);
                    editor.putString("MARKETPLACE_CART_ITEMS", cartItems.toString());
                    // commit writes synchronously, so the cache is updated before subscribers
                    // receive SUCCESS.
                    editor.commit();

                    String message = jsonObject.has("responseBody") ? jsonObject.getString("responseBody") : "";
                    responseCode = jsonObject.has("responseCode") ? jsonObject.getInt("responseCode") : 0;
                    EventBus.getDefault().post(new AddToCartResult(AppConstants.SUCCESS, message, responseCode, ""));
                    return;
                } else responseCode = 0;

                // The else above gives responseCode a value so later branches can use it. From
                // here it stays 0 except in the message branch. The checks run in order, so a
                // reply carrying both "message" and an invalid-token "error" takes the message
                // branch.
                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.MARKETPLACE_CART_MISMATCHED_PRODUCT)) {
                    if (jsonObject.has("data") && !jsonObject.isNull("data"))
                        EventBus.getDefault().post(new AddToCartResult(AppConstants.MARKETPLACE_CART_MISMATCHED_PRODUCT, jsonObject.getString("data"), responseCode, ""));
                    else
                        EventBus.getDefault().post(new AddToCartResult(AppConstants.MARKETPLACE_CART_MISMATCHED_PRODUCT, null, responseCode, ""));
                } else if (jsonObject.has("message") && jsonObject.getString("message") != null) {
                    if (jsonObject.has("responseCode"))
                        responseCode = jsonObject.getInt("responseCode");
                    EventBus.getDefault().post(new AddToCartResult(AppConstants.ERROR, jsonObject.getString("message"), responseCode, ""));
                } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // Trace: the first run has attemptCount 1, so it refreshes and reruns. The
                    // rerun has 2, so a second invalid token posts ERROR instead of refreshing
                    // again.
                    if (attemptCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // The rerun repeats the newest-instance guard and builds a new request
                            // that reads the refreshed token from preferences. Only the rerun
                            // posts a result.
                            onRun();
                        } else {
                            EventBus.getDefault().post(new AddToCartResult(AppConstants.INVALID_TOKEN, null, responseCode, ""));
                        }
                    } else {
                        EventBus.getDefault().post(new AddToCartResult(AppConstants.ERROR, null, responseCode, ""));
                    }
                } else if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                    EventBus.getDefault().post(new AddToCartResult(AppConstants.FAILED, jsonObject.getString("data"), responseCode, ""));
                } else {
                    EventBus.getDefault().post(new AddToCartResult(AppConstants.FAILED, null, responseCode, ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Reached when the decrypted reply is not valid JSON or a field has the wrong
                // type.
                EventBus.getDefault().post(new AddToCartResult(AppConstants.ERROR, null, 0, ""));
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts get their own status string, so subscribers can tell them apart from other
            // errors.
            EventBus.getDefault().post(new AddToCartResult("mcash_account_validation_timeout", null, 0, ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new AddToCartResult(AppConstants.ERROR, null, 0, ""));
        }

    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * onRun catches every Exception itself and reports it as an event, so failures normally never
     * reach the queue's retry logic.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
