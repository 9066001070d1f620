/*
 * Background job that marks a classified category as favourite. It posts an encrypted empty JSON
 * object to the category's URL and reports the result as a TextPairD event on the default
 * EventBus. The decrypted reply maps to SUCCESS, FAILED (with the server's data text when
 * present), ERROR or a timeout key. A static counter lets only the most recently built instance
 * run. There is no token-refresh path, so an invalid-token reply is treated like any other
 * non-success reply.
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
import app.events.TextPairD;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class FavouriteCategoryJob extends BaseJob {
    private final static String TAG = "FavouriteCategoryJob";
    final private long categoryId;
    private int runCount;
    /**
     * Each construction takes the next counter value. A job whose id is no longer the counter's
     * value returns at the start of onRun with no event, e.g. after jobs 1 and 2 are built only
     * job 2 calls the server.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public FavouriteCategoryJob(long categoryId) {
        this.categoryId = categoryId;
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
        runCount++;
        try {

            // Client timeouts are 120 seconds for connect, write and read, and a new client is
            // built per run.
            OkHttpClient httpClient = (new OkHttpClient.Builder()
                    .connectTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)).build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);

            MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/plain; charset=utf-8");
            String tempUrl = AppConstants.BASE_URL + AppConstants.POST_CLASSIFIED_CATEGORY_FAVOURITE;
            // Fills the {id} placeholder with the category id.
            String finalUrl = tempUrl.replace("{id}", "" + categoryId);

            JSONObject jsonObject = new JSONObject();

            RequestBody body = RequestBody.create(MEDIA_TYPE_MARKDOWN, CryptoUtils.encrypt(jsonObject.toString()));
            Request req = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(finalUrl).build();
            String responseStr;
            responseStr = CryptoUtils.decrypt(httpClient.newCall(req).execute().body().string());

            if ((responseStr != null) && !responseStr.equalsIgnoreCase("")) {
                if (responseStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    // Error events carry null as the second value, while SUCCESS carries an empty
                    // string.
                    EventBus.getDefault().post(new TextPairD(AppConstants.ERROR, null));
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(responseStr);
                    // Only a status equal to SUCCESS, ignoring case, counts as success. Any other
                    // or missing status falls to the data check.
                    if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new TextPairD(AppConstants.SUCCESS, ""));
                    } else {
                        // isNull rejects an explicit JSON null, so a reply with data null posts
                        // FAILED with null rather than with text.
                        if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                            EventBus.getDefault().post(new TextPairD(AppConstants.FAILED, jsonResponse.getString("data")));
                            return;
                        } else {
                            EventBus.getDefault().post(new TextPairD(AppConstants.FAILED, null));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new TextPairD(AppConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new TextPairD(AppConstants.ERROR, null));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // This catch sits before the general one since SocketTimeoutException is also an
            // Exception.
            EventBus.getDefault().post(new TextPairD("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TextPairD(AppConstants.ERROR, null));
        }
    }
}
