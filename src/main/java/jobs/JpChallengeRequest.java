package jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JpChallengeEvent;
import app.jobs.BaseJob;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asks JustPay for an identity challenge for this device and posts a JpChallengeEvent with the decrypted challenge.
 */
public class JpChallengeRequest extends BaseJob {
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet();
    private int retryCount;
    private final String jpUserId;
    private final String deviceId;
    private final String platform;

    public JpChallengeRequest(String jpUserId, String deviceId, String platform) {
        this.jpUserId = jpUserId;
        this.deviceId = deviceId;
        this.platform = platform;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (instanceCounter.get() != 0 && sequence != instanceCounter.get()) {
            return;
        }
        retryCount++;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url = AppConstants.BASE_URL + AppConstants.POST_JUST_PAY_CHALLENGE;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(new JSONObject()
                    .put("jpUserId", CryptoUtils.encrypt(jpUserId))
                    .put("deviceId", CryptoUtils.encrypt(deviceId))
                    .put("platform", CryptoUtils.encrypt(platform))
                    .toString()));

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            String response = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());

            if (response == null) {
                EventBus.getDefault().post(new JpChallengeEvent(AppConstants.ERROR, "", 0));
                return;
            }
            if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new JpChallengeEvent(AppConstants.TEMPORARILY_UNAVAILABLE, "", 0));
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                String status = jsonObject.getString("status");
                EventBus.getDefault().post(new JpChallengeEvent(status, CryptoUtils.decrypt(jsonObject.getString("data")), 0));
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new JpChallengeEvent(AppConstants.INVALID_TOKEN, "", 0));
                    }
                } else {
                    EventBus.getDefault().post(new JpChallengeEvent(AppConstants.ERROR, "", 0));
                }
            } else if (jsonObject.has("status") && jsonObject.has("data") && jsonObject.has("responseCode")) {
                EventBus.getDefault().post(new JpChallengeEvent(jsonObject.getString("status"), jsonObject.getString("data"), jsonObject.getInt("responseCode")));
            } else {
                EventBus.getDefault().post(new JpChallengeEvent(AppConstants.ERROR, "", 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new JpChallengeEvent(AppConstants.ERROR, "", 0));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
