/*
 * Sends a cart's delivery time in hours to the marketplace order-time endpoint and reports the
 * outcome as an ApiResult event on the default EventBus. A static map shared by all instances
 * records the newest job id for each cart, so an older job for the same cart skips its run while
 * jobs for different carts do not affect each other. onRun encrypts the JSON body, posts it with
 * the stored access token and decrypts the reply. On an invalid-token error, it refreshes the
 * token and calls itself once more. Exceptions inside onRun are reported as events rather than
 * rethrown.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ApiResult;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class UpdateDeliveryTimeJob extends BaseJob  {
    private final long cartId;
    /**
     * Stored as long although the constructor takes an int, so the value is widened and written
     * into the JSON as a number.
     */
    private final long deliveryTimeInHours;
    private static final String TAG = "UpdateDeliveryTimeJob";
    private static final AtomicInteger jobSequence = new AtomicInteger(0);
    private final int jobId = jobSequence.incrementAndGet();
    /**
     * Maps each cart id to the id of the job most recently constructed for that cart; a later
     * constructor overwrites the earlier entry.
     */
    private static final ConcurrentHashMap<Long, Integer> latestJobByCart = new ConcurrentHashMap<>();
    private int retryCount;

    public UpdateDeliveryTimeJob(long cartId, int deliveryTimeInHours){
        this.deliveryTimeInHours = deliveryTimeInHours;
        this.cartId = cartId;
        // Example: building jobs 4 and 5 for cart 10 leaves 10→5, so job 4 returns early when it
        // runs, while a job 6 for cart 11 affects neither of them.
        latestJobByCart.put(cartId, jobId);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job for the same cart does any work
        Integer latestJobId = latestJobByCart.get(cartId);
        // latestJobId is unboxed for the comparison, so the ids are compared by value rather than
        // by reference.
        if (latestJobId != null && latestJobId != jobId) {
            return;
        }
        // Counts attempts on this instance; the refresh path below allows a second call only while
        // this is below 2.
        retryCount++;
        try {
            // Uses 120-second connect, write and read timeouts; a timeout is reported by the
            // SocketTimeoutException catch below.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120,TimeUnit.SECONDS)
                    .readTimeout(120,TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefs.getString(AppConstants.DEVICE_ID, "");
            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_SELLER_SHOP_ORDER_TIME_UPDATE;
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("cartId", cartId);
            jsonRequest.put("deliveryTimeInHours", deliveryTimeInHours);

            RequestBody body = RequestBody.create(MEDIA_TYPE,
                    CryptoUtils.encrypt(jsonRequest.toString()));

            Request request;

            request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String responseString = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());
            // Null or empty decrypted text ends the run with an ERROR event before any parsing;
            // the temporarily-unavailable marker is also reported as ERROR.
            if (responseString == null || responseString.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new ApiResult(AppConstants.ERROR, null, 0, ""));
                return;
            }
            if (responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ApiResult(AppConstants.ERROR, null, 0, ""));
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // Success forwards responseBody and responseCode when they are present, otherwise
                // an empty string and 0, always with an empty message.
                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    String responseBody = "", message = "";
                    int responseCode = 0;
                    if (jsonObject.has("responseBody") )
                        responseBody = jsonObject.getString("responseBody");
                    if (jsonObject.has("responseCode") )
                        responseCode = jsonObject.getInt("responseCode");
                    EventBus.getDefault().post(new ApiResult(AppConstants.SUCCESS, responseBody, responseCode, message));
                    return;
                }
                else if (jsonObject.has("message") && jsonObject.getString("message") != null) {
                    // Any non-success reply carrying a message field is reported here as ERROR
                    // with that message. Because this comes before the invalid-token check, a
                    // reply with both fields never triggers a refresh.
                    int responseCode = 0;
                    if (jsonObject.has("responseCode") )
                        responseCode = jsonObject.getInt("responseCode");
                    EventBus.getDefault().post(new ApiResult(AppConstants.ERROR, jsonObject.getString("message"), responseCode, ""));
                    return;
                }
                else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // Refresh the token and run once more before giving up
                    if (retryCount < 2) {
                        // Example: the first reply is invalid-token with retryCount 1, the refresh
                        // succeeds, and onRun runs again with retryCount 2; a second invalid-token
                        // reply then posts ERROR.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // return stops this frame once the nested run has posted its own
                            // event; a nested run skipped by the per-cart check posts nothing.
                            onRun();
                            return;
                        } else {
                            EventBus.getDefault().post(new ApiResult(AppConstants.INVALID_TOKEN, null, 0, ""));
                        }
                    } else {
                        EventBus.getDefault().post(new ApiResult(AppConstants.ERROR, null, 0, ""));
                    }

                }
                else if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                    // Any remaining reply becomes FAILED, carrying the data text when it is
                    // present and not JSON null.
                    EventBus.getDefault().post(new ApiResult(AppConstants.FAILED, jsonObject.getString("data"), 0, ""));
                }
                else {
                    EventBus.getDefault().post(new ApiResult(AppConstants.FAILED, null, 0, ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new ApiResult(AppConstants.ERROR, null, 0, ""));
            }
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts get a separate label; Java requires this catch to come before the general
            // Exception catch.
            EventBus.getDefault().post(new ApiResult("mcash_account_validation_timeout", null, 0, ""));
        }
        catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ApiResult(AppConstants.ERROR, null, 0, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself and posts an event, so only non-Exception
        // throwables can reach this hook.
        return null;
    }
}
