/*
 * Sends one add-product request to a marketplace shop as a queued background job and publishes the
 * outcome as a MarketplaceAddProductResult on the default EventBus. onRun first returns without
 * doing anything if a newer AddProductJob has been constructed since this one. Otherwise it builds
 * a JSON payload from the constructor values, encrypts it with CryptoUtils, POSTs it with the
 * stored access token, decrypts the reply and maps it to a status. On an invalid-token reply it
 * calls BaseJob's refreshAuthToken and, if that succeeds, runs onRun again on the same instance,
 * with the attempts field allowing only one such retry.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.MarketplaceAddProductResult;
import com.birbit.android.jobqueue.RetryConstraint;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Background job that posts an encrypted add-product request to a marketplace shop and reports the
 * outcome as a MarketplaceAddProductResult event.
 */
public class AddProductJob extends BaseJob {

    private static final String TAG = "AddProductJob";

    /**
     * Sequence number taken from the shared counter at construction; onRun compares it with the
     * counter's current value so that only the newest instance sends a request.
     */
    private final int instanceId;
    /**
     * Static, so it is shared by every AddProductJob but is separate from the counters of the
     * other job classes. It is only ever incremented, so once any instance exists it is at least 1
     * and the zero test in onRun never skips the id comparison.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Counts onRun calls on this instance, including the nested call made after a token refresh;
     * starts at 0.
     */
    private int attempts;

    /**
     * Sent unchanged in every run's payload under the keys shopId, productId, qty, price and
     * estimatedDeliveryTimeInHours.
     */
    private long shopId;
    private long productId;
    private int quantity;
    private double price;
    private int estimatedDeliveryHours;

    /**
     * The id is taken here, at creation, not when the job runs. For example, creating job A (id 1)
     * and then job B (id 2) before either runs leaves the counter at 2, so A's onRun returns
     * without posting any event and only B sends.
     */
    public AddProductJob(long shopId, long productId, int quantity, double price, int estimatedDeliveryHours) {
        instanceId = instanceCounter.incrementAndGet();
        this.shopId = shopId;
        this.productId = productId;
        this.quantity = quantity;
        this.price = price;
        this.estimatedDeliveryHours = estimatedDeliveryHours;
    }

    @Override
    public void onAdded() {
        // Job has been added to your queue
    }

    @Override
    public void onRun() throws Throwable {
        // your background work happens here
        // don't worry about creating a new thread for running your job
        // job manager already handles background threads

        // Only the most recently created job of this kind does the work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;

        // Counted before the try block, so the nested onRun after a refresh sees attempts == 2 and
        // cannot refresh a second time.
        attempts++;

        try {
            // A fresh client is built on every run, with 120-second connect, write and read
            // timeouts. Hitting any of these surfaces as a SocketTimeoutException, which is
            // reported separately below.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS).build();

            // The access token read from this preference file becomes the Authorization header.
            // The nested run after a refresh reads it again from here.
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String deviceId = sharedPrefs.getString(AppConstants.DEVICE_ID, "");

            // The body is declared as plain text because what is sent is the encrypted string, not
            // raw JSON.
            MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

            String url = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_ADD_PRODUCT;

            JSONObject jsonData = new JSONObject();

            jsonData.put("shopId", shopId);
            jsonData.put("productId", productId);
            jsonData.put("qty", quantity);
            jsonData.put("price", price);
            jsonData.put("estimatedDeliveryTimeInHours", estimatedDeliveryHours);

            // The whole serialized JSON object is encrypted as a single string and becomes the
            // request body.
            RequestBody body = RequestBody.create(TEXT, CryptoUtils.encrypt(jsonData.toString()));


            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // Blocks the queue's worker thread until the full reply has been read. The HTTP status
            // code is not inspected, so any reply body is decrypted and parsed the same way.
            String responseString = client.newCall(request).execute().body().string();
            responseString = CryptoUtils.decrypt(responseString);

            // A null or empty decrypted reply is reported as ERROR and returns before parsing,
            // which would otherwise throw.
            if (responseString == null || responseString.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new MarketplaceAddProductResult(AppConstants.ERROR, null, 0, ""));
                return;
            }

            // A plain substring test on the decrypted text, done before JSON parsing, so even a
            // non-JSON reply containing the marker maps to ERROR.
            if (responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new MarketplaceAddProductResult(AppConstants.ERROR, null, 0, ""));
                return;
            }

            // Text that is not a JSON object makes this throw a JSONException, which the generic
            // catch reports as ERROR.
            JSONObject mainObj = new JSONObject(responseString);

            String status;
            // The branches are tested in order and the first match wins. For example,
            // {"status":"failure","message":"x"} skips the success branch and posts ERROR with
            // "x". A reply carrying both a message and an invalid-token error also takes the
            // message branch, so no refresh happens.
            if (mainObj.has("status") && mainObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                // The success event carries the responseBody text, or "" if it is absent, and the
                // responseCode, or 0 if it is absent.
                String value = "";
                int responseCode = 0;
                if (mainObj.has("responseBody"))
                    value = mainObj.getString("responseBody");
                if (mainObj.has("responseCode"))
                    responseCode = mainObj.getInt("responseCode");
                status = AppConstants.SUCCESS;

                EventBus.getDefault().post(new MarketplaceAddProductResult(status, value, responseCode, ""));

            } else if (mainObj.has("message") && mainObj.getString("message") != null) {

                // The server's message text is passed through as the event value, together with
                // the status ERROR.
                String value = mainObj.getString("message");
                int responseCode = 0;
                if (mainObj.has("responseCode"))
                    responseCode = mainObj.getInt("responseCode");
                status = AppConstants.ERROR;

                EventBus.getDefault().post(new MarketplaceAddProductResult(status, value, responseCode, ""));

            } else if (mainObj.has("error") && mainObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                // Retry once after a successful token refresh
                if (attempts < 2) {
                    // refreshAuthToken runs synchronously on this thread. On success, onRun
                    // recurses on the same instance and posts its own result, so this branch posts
                    // nothing itself.
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                        onRun();
                    else {
                        // The refresh returned null or a non-success status, so subscribers get
                        // INVALID_TOKEN with no value.
                        status = AppConstants.INVALID_TOKEN;
                        EventBus.getDefault().post(new MarketplaceAddProductResult(status, null, 0, ""));
                    }
                } else {
                    // Reached when the nested run gets the invalid-token reply again (attempts is
                    // 2); this is reported as ERROR rather than INVALID_TOKEN.
                    status = AppConstants.ERROR;
                    EventBus.getDefault().post(new MarketplaceAddProductResult(status, null, 0, ""));
                }

            } else if (mainObj.has("data") && !mainObj.isNull("data")) {

                // Reached only when no success status, message or invalid-token error matched. The
                // string form of data is passed along with the status FAILED.
                EventBus.getDefault().post(new MarketplaceAddProductResult(AppConstants.FAILED, mainObj.getString("data"), 0, ""));


            } else {

                // The fallback for any other object, for example {}, which gives FAILED with a
                // null value.
                EventBus.getDefault().post(new MarketplaceAddProductResult(AppConstants.FAILED, null, 0, ""));
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts get their own status string so that subscribers can tell them apart from
            // other errors.
            EventBus.getDefault().post(new MarketplaceAddProductResult("mcash_account_validation_timeout", null, 0, ""));
        } catch (Exception e) {
            e.printStackTrace();
            // Every other Exception, including parse and crypto failures, becomes ERROR and is not
            // rethrown, so onRun returns normally.
            EventBus.getDefault().post(new MarketplaceAddProductResult(AppConstants.ERROR, null, 0, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Job has exceeded retry attempts or shouldReRunOnThrowable() has decided
        // to cancel this job.
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // An error occurred in onRun()
        // Return value determines whether this job should retry or cancel. You can further
        // specify a backoff strategy or change the job's priority. You can also apply the
        // delay to the whole group to preserve jobs' running order.
        return null;
    }
}
