/*
 * Asks the server to clear the marketplace cart as a background queue job and posts the outcome on
 * the default EventBus as a CartItemResultEvent. onRun sends an encrypted empty JSON object by
 * POST with the stored access token, decrypts the reply, and maps it to SUCCESS, ERROR, FAILED,
 * INVALID_TOKEN or a timeout status. On an invalid-token reply it asks BaseJob's refreshAuthToken
 * for a new token and re-enters onRun, and retryCount limits that to one refresh per job. A static
 * counter makes older queued instances return without posting anything.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.CartItemResultEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ClearCartJob extends BaseJob {
    private static final String TAG = "ClearCartJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    /**
     * Counts onRun entries that passed the newest-job check, including the recursive one after a
     * token refresh. The invalid-token branch reads it to stop retrying.
     */
    private int retryCount = 0;

    public ClearCartJob() {
        // Each new ClearCartJob takes the next counter value. For example, two jobs created in a
        // row get ids 1 and 2, and only the job holding 2 sends a request.
        this.instanceId = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }
        retryCount += 1;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_CONSUMER_CLEAR_CART;
            JSONObject requestJSON = new JSONObject();
            // The body is the encrypted text of an empty JSON object, so the request carries no
            // parameters beyond the Authorization header.
            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(requestJSON.toString()));
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            Response response = httpClient.newCall(request).execute();
            String result = CryptoUtils.decrypt(response.body().string());
            // An empty decrypted string is treated the same as null.
            if (result == null || result.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new CartItemResultEvent(AppConstants.ERROR, null, 0, ""));
            } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new CartItemResultEvent(AppConstants.ERROR, null, 0, ""));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // On success, responseBody is passed on as the item text and responseCode
                        // as the count. When either is absent it defaults to "" or 0.
                        String item = jsonObject.has("responseBody") ? jsonObject.getString("responseBody") : "";
                        int recordSize = jsonObject.has("responseCode") ? jsonObject.getInt("responseCode") : 0;
                        EventBus.getDefault().post(new CartItemResultEvent(AppConstants.SUCCESS, item, recordSize, ""));
                    } else if (jsonObject.has("message") && jsonObject.getString("message") != null) {
                        int recordSize = jsonObject.has("responseCode") ? jsonObject.getInt("responseCode") : 0;
                        EventBus.getDefault().post(new CartItemResultEvent(AppConstants.ERROR, jsonObject.getString("message"), recordSize, ""));
                    } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // retryCount is 1 on the first run and 2 after the rerun triggered by a
                        // refresh. A second invalid-token reply therefore lands in the else branch
                        // and posts ERROR instead of refreshing again.
                        if (retryCount < 2) {
                            // refreshAuthToken is called once here; a missing result is treated
                            // as a failed refresh.
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // The nested onRun repeats the newest-job check. If another
                                // ClearCartJob was created during the refresh, the nested call
                                // returns and this job posts nothing.
                                onRun();
                            } else {
                                EventBus.getDefault().post(new CartItemResultEvent(AppConstants.INVALID_TOKEN, null, 0, ""));
                            }
                        } else {
                            EventBus.getDefault().post(new CartItemResultEvent(AppConstants.ERROR, null, 0, ""));
                        }
                    } else if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                        EventBus.getDefault().post(new CartItemResultEvent(AppConstants.FAILED, jsonObject.getString("data"), 0, ""));
                    } else {
                        EventBus.getDefault().post(new CartItemResultEvent(AppConstants.FAILED, null, 0, ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new CartItemResultEvent(AppConstants.ERROR, null, 0, ""));
                }
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CartItemResultEvent("mcash_account_validation_timeout", null, 0, ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CartItemResultEvent(AppConstants.ERROR, null, 0, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * onRun catches every Exception, so only a non-Exception Throwable, such as an Error, can get
     * here.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
