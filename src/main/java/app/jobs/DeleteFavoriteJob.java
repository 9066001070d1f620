package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.TextValue;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

/**
 * Deletes one money-transfer favourite by id and reports the result as a TextValue event.
 */
public class DeleteFavoriteJob extends BaseJob {
    private final int favoriteId;
    private int retryCount;
    private final int sequence;
    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    public DeleteFavoriteJob(int favoriteId) {
        this.sequence = instanceCounter.incrementAndGet();
        this.favoriteId = favoriteId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        if (instanceCounter.get() != 0 && sequence != instanceCounter.get()) return;
        retryCount++;
        try {
            OkHttpClient mClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.DELETE_FAVORITE_FOR_MONEY_TRANSFER;
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", favoriteId);
            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(jsonObject.toString()));

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .delete(body)
                    .url(url)
                    .build();

            String responseJSONString = CryptoUtils.decrypt(mClient.newCall(request).execute().body().string());

            if (responseJSONString == null) {
                EventBus.getDefault().post(new TextValue(AppConstants.ERROR));
            } else if (responseJSONString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TextValue(AppConstants.TEMPORARILY_UNAVAILABLE));
            } else {
                JSONObject responseObject = new JSONObject(responseJSONString);
                if (responseObject.has("status") && responseObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    EventBus.getDefault().post(new TextValue(responseObject.getString("status")));
                } else if (responseObject.has("error") && responseObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    if (retryCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            onRun();
                        } else {
                            EventBus.getDefault().post(new TextValue(AppConstants.INVALID_TOKEN));
                        }
                    } else {
                        EventBus.getDefault().post(new TextValue(AppConstants.ERROR));
                    }
                } else {
                    EventBus.getDefault().post(new TextValue(AppConstants.ERROR));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TextValue(null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
