/*
 * Sends a status change for a single cart item to the server and reports the outcome as a
 * ConsumerUpdateCartItemStatusCompletedEvent on EventBus. The body wraps the item id and status in
 * a one-element dataList next to the cart id; it is encrypted as a whole and posted as text/plain
 * with the stored access token. The reply is decrypted and mapped to SUCCESS, ERROR, FAILED,
 * INVALID_TOKEN or a timeout status. Superseding is tracked per cart item: the constructor records
 * its runId in a shared map keyed by cartItemId, and onRun proceeds only while that entry still
 * holds its own id. An invalid-token reply gets one token refresh and a full rerun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ConsumerUpdateCartItemStatusCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class UpdateOrderItemStatusJob extends BaseJob {
    private final long cartItemId;
    private final int status;
    private final long cartId;

    private static final String TAG="UpdateOrderItemStatusJob";
    public UpdateOrderItemStatusJob(long cartItemId,
                                    int status,
                                    long cartId ){
        this.cartItemId = cartItemId;
        this.status = status;
        this.cartId = cartId;
        // runId is already set at this point, because field initializers run before the
        // constructor body even though the declaration appears later. A later job for the same
        // item overwrites this entry.
        latestRunIds.put(cartItemId, runId);

    }
    /**
     * Shared across all instances; for each cart item only the job constructed last will run, so
     * earlier status updates for the same item still waiting are dropped without an event.
     */
    private static final AtomicInteger runCounter=new AtomicInteger(0);
    private static final ConcurrentHashMap<Long, Integer> latestRunIds=new ConcurrentHashMap<>();
    private final int runId=runCounter.incrementAndGet();
    /**
     * Counts passes through onRun on this instance, including a rerun after a token refresh. The
     * token branch uses it to allow only one refresh.
     */
    private int retryCount;
    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Example: jobs for item 42 built with runIds 3 and 5, then one for item 9 with runId 6,
        // leave the map as 42→5 and 9→6. Job 3 returns without posting, while jobs 5 and 6 both
        // send.
        Integer latestRunId=latestRunIds.get(cartItemId);
        if(latestRunId!=null && runId!=latestRunId){
            // a newer instance of this job has been created for this item; skip this one
            return;
        }
        retryCount++;

        try {
            // The client uses 120-second connect, read and write timeouts. A timeout is reported
            // with its own status in the catch at the end.
            OkHttpClient httpClient = new OkHttpClient.
                    Builder().connectTimeout(120,TimeUnit.SECONDS).readTimeout(120,TimeUnit.SECONDS).writeTimeout(120,TimeUnit.SECONDS).build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId=sharedPreferences.getString(AppConstants.DEVICE_ID, "");
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");

            String url = AppConstants.BASE_URL +AppConstants.POST_MARKETPLACE_CONSUMER_ONGOING_ORDER_UPDATE_ITEM_STATUS;

            JSONObject bodyObject = new JSONObject();

            bodyObject.put("cartItemId", cartItemId);
            bodyObject.put("status", status);

            // Example: cartItemId 42, status 2 and cartId 7 give
            // {"dataList":[{"cartItemId":42,"status":2}],"cartId":7} before encryption. Each job
            // sends exactly one item.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(bodyObject);
            JSONObject bodyObjectList = new JSONObject();
            bodyObjectList.put("dataList",jsonArray);
            bodyObjectList.put("cartId", cartId);

            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(bodyObjectList.toString()));
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // The reply is decrypted before any check. A null or empty result is reported as ERROR
            // without parsing.
            String strResponse = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());
            if (strResponse == null || strResponse.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new ConsumerUpdateCartItemStatusCompletedEvent(AppConstants.ERROR,  null,0,""));
            } else if (strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ConsumerUpdateCartItemStatusCompletedEvent(AppConstants.ERROR,  null,0,""));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(strResponse);
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // On success responseBody defaults to an empty string and responseCode to
                        // 0 when absent. A non-numeric responseCode makes getInt throw, and the
                        // catch below then reports ERROR.
                        String  responseBody = jsonObject.has("responseBody") ? jsonObject.getString("responseBody") : "";
                        int responseCode = jsonObject.has("responseCode") ? jsonObject.getInt("responseCode"):0;
                        EventBus.getDefault().post(new ConsumerUpdateCartItemStatusCompletedEvent(AppConstants.SUCCESS, responseBody ,responseCode,""));
                    } else {
                        // A non-success reply with a message key is reported as ERROR carrying
                        // that message and any responseCode. The token check below runs only when
                        // there is no message.
                        if (jsonObject.has("message") && jsonObject.getString("message") != null) {
                            int responseCode = jsonObject.has("responseCode") ? jsonObject.getInt("responseCode"):0;

                            EventBus.getDefault().post(new ConsumerUpdateCartItemStatusCompletedEvent(AppConstants.ERROR, jsonObject.getString("message"),responseCode,""));
                        } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // retryCount is 1 on the first pass, so one refresh and rerun are
                            // allowed. The rerun raises it to 2, and a repeated invalid-token
                            // reply then posts ERROR.
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun repeats the per-item runId check. If a newer job
                                    // for the same item was constructed in the meantime, it
                                    // returns silently, and this pass posts nothing either.
                                    this.onRun();
                                } else {
                                    EventBus.getDefault().post(new ConsumerUpdateCartItemStatusCompletedEvent(AppConstants.INVALID_TOKEN, null,0,""));
                                }
                            } else {
                                EventBus.getDefault().post(new ConsumerUpdateCartItemStatusCompletedEvent(AppConstants.ERROR, null,0,""));
                            }
                        } else {
                            // With no success status, no message and no matching error, the result
                            // is FAILED. It carries data as text, or null when data is missing or
                            // JSON null.
                            if(!jsonObject.has("data") || jsonObject.isNull("data")){
                                EventBus.getDefault().post(new ConsumerUpdateCartItemStatusCompletedEvent(AppConstants.FAILED, null,0,""));
                            }else{
                                String  dataString = jsonObject.getString("data");
                                EventBus.getDefault().post(new ConsumerUpdateCartItemStatusCompletedEvent(AppConstants.FAILED, dataString,0,""));
                            }
                        }
                    }
                } catch (Exception e) {
                    // A reply that is not valid JSON, or that has a mistyped field, lands here and
                    // posts ERROR.
                    e.printStackTrace();
                    EventBus.getDefault().post(new ConsumerUpdateCartItemStatusCompletedEvent(AppConstants.ERROR, null,0,""));
                }
            }
        } catch (SocketTimeoutException e) {
            // A timeout gets its own status string. This catch must come before the general one
            // because SocketTimeoutException is an Exception.
            e.printStackTrace();
            EventBus.getDefault().post(new ConsumerUpdateCartItemStatusCompletedEvent("mcash_account_validation_timeout",  null,0,""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ConsumerUpdateCartItemStatusCompletedEvent(AppConstants.ERROR,  null,0,""));
        }
    }

    /**
     * onRun catches every Exception itself, so only a Throwable that is not an Exception reaches
     * this method.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }
}
