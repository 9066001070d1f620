/*
 * Background job that asks the server to cancel a marketplace cart. It reports the outcome as a
 * TextPair2 event on the default EventBus rather than returning it. onRun posts an encrypted empty
 * JSON object to the cart's cancel URL with the stored access token, then decrypts the reply. It
 * maps the reply to SUCCESS, FAILED, ERROR, INVALID_TOKEN or a timeout key. A static counter lets
 * only the newest instance work, and an invalid-token reply can trigger one token refresh and a
 * recursive second run.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.TextPair2;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class CancelCartJob extends BaseJob {
    private final static String TAG = "CancelCartJob";
    final private long cartId;
    private int attemptCount;
    /**
     * Taken at construction from the shared counter, so the n-th job built gets id n. onRun
     * compares it with the counter's current value.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public CancelCartJob(long cartId) {
        this.cartId = cartId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type runs
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;
        // Counted before the request, so the rerun after a token refresh sees 2 and posts ERROR
        // instead of refreshing again. Example: with jobs 1 and 2 built, job 1 returns at the
        // check above without posting any event.
        attemptCount++;
        try {

            // A new client with 120-second connect, write and read timeouts is built on every run.
            // A timeout surfaces as SocketTimeoutException in the first outer catch.
            OkHttpClient httpClient = (new OkHttpClient.Builder()
                    .connectTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)).build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");

            MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/plain; charset=utf-8");
            String tempUrl = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_CONSUMER_CANCEL_UPDATED_CART;
            // Fills the {cart_id} placeholder, e.g. cartId 42 puts 42 in its place.
            String finalUrl = tempUrl.replace("{cart_id}", "" + cartId);

            JSONObject jsonObject = new JSONObject();

            // The body is the encrypted text of an empty JSON object, sent as text/plain, so the
            // cart is identified only by the URL.
            RequestBody body = RequestBody.create(MEDIA_TYPE_MARKDOWN, CryptoUtils.encrypt(jsonObject.toString()));
            // Sends the stored access token, or an empty string when none is saved, as the
            // authorization header.
            Request req = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(finalUrl).build();

            String responseStr;
            responseStr = CryptoUtils.decrypt(httpClient.newCall(req).execute().body().string());

            if ((responseStr != null) && !responseStr.equalsIgnoreCase("")) {
                // A reply containing the temporarily-unavailable marker is reported as ERROR
                // without being parsed as JSON.
                if (responseStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new TextPair2(AppConstants.ERROR, ""));
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(responseStr);
                    if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new TextPair2(AppConstants.SUCCESS, ""));
                    } else {
                        // has() already ensures getString returns a string, so any message key
                        // posts ERROR here. The token branch is reached only when the reply has no
                        // message.
                        if (jsonResponse.has("message") && jsonResponse.getString("message") != null) {
                            EventBus.getDefault().post(new TextPair2(AppConstants.ERROR, ""));
                        } else if (jsonResponse.has("error") && jsonResponse.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            if (attemptCount < 2) {
                                // Retry once the token has been refreshed
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun repeats the newest-instance check, so if a newer
                                    // job was built meanwhile it returns without posting anything.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new TextPair2(AppConstants.INVALID_TOKEN, ""));
                                }
                            } else {
                                EventBus.getDefault().post(new TextPair2(AppConstants.ERROR, ""));
                            }
                        } else if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                            EventBus.getDefault().post(new TextPair2(AppConstants.FAILED, jsonResponse.getString("data")));
                            return;
                        } else {
                            EventBus.getDefault().post(new TextPair2(AppConstants.FAILED, ""));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new TextPair2(AppConstants.ERROR, ""));
                }
            } else {
                EventBus.getDefault().post(new TextPair2(AppConstants.ERROR, ""));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // This catch must precede the general one because SocketTimeoutException is also an
            // Exception. The timeout is reported under its own key.
            EventBus.getDefault().post(new TextPair2("mcash_account_validation_timeout", ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TextPair2(AppConstants.ERROR, ""));
        }
    }
}
