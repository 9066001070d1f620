/*
 * Sends a request asking the server to delete the data held for one user, and reports the outcome
 * as an AccountStatusEvent on the default EventBus. The job acts only if it is the most recently
 * constructed instance of its class, because each construction bumps a shared static counter that
 * onRun compares against. The user id is encrypted on its own and wrapped in JSON, then the whole
 * JSON text is encrypted again before a POST with the stored access token. The reply is decrypted
 * before it is inspected.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AccountStatusEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class DeleteJustPayDataJob extends BaseJob {

    private static final String TAG = "DeleteJustPayDataJob";
    private static final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Each new job takes the next counter value, so an older queued instance sees a larger counter
     * and its onRun does nothing.
     */
    private final int instanceId = counter.incrementAndGet();
    private int runCount;
    private final String userId;

    public DeleteJustPayDataJob(String userId) {
        this.userId = userId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (this.instanceId == counter.get()) {
            this.runCount++;
            try {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
                String deleteJustPayData = AppConstants.BASE_URL + AppConstants.POST_JUST_PAY_DELETE_ALL;
                MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
                sharedPreferences.getString(AppConstants.PUSH_TOKEN_ID, "");

                JSONObject json = new JSONObject();
                json.put("jpUserId", CryptoUtils.encrypt(this.userId));

                RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(json.toString()));
                String accessToken = sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "");
                // The reply is decrypted before any check, so both the unavailability marker and
                // the JSON are read from plain text.
                String response = CryptoUtils.decrypt(client.newCall(new Request.Builder().addHeader(AppConstants.AUTHORIZATION, accessToken).post(body).url(deleteJustPayData).build()).execute().body().string());
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("status")) {
                        // A reply with a status but no data key makes getString throw, which lands
                        // in the catch below and posts nulls.
                        EventBus.getDefault().post(new AccountStatusEvent(responseJson.getString("status"), responseJson.getString("data")));
                        return;
                    }
                    EventBus.getDefault().post(new AccountStatusEvent(null, null));
                    return;
                }
                EventBus.getDefault().post(new AccountStatusEvent(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new AccountStatusEvent(null, null));
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable cause) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
