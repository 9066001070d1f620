package ha;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.DeletePaymentCardEvent;
import app.jobs.BaseJob;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Deletes the card with the given id and posts a DeletePaymentCardEvent with the server status.
 */
public class DeleteCardJob extends BaseJob {
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet();
    private int retryCount;
    private final Long cardId;

    public DeleteCardJob(Long cardId) {
        this.cardId = cardId;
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
            String url = AppConstants.BASE_URL + AppConstants.POST_DELETE_CARD + "?id=" + cardId;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, "");

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            String response = httpClient.newCall(request).execute().body().string();

            if (response == null) {
                EventBus.getDefault().post(new DeletePaymentCardEvent(AppConstants.ERROR));
                return;
            }
            if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new DeletePaymentCardEvent(AppConstants.TEMPORARILY_UNAVAILABLE));
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                String status = jsonObject.getString("status");
                EventBus.getDefault().post(new DeletePaymentCardEvent(status));
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new DeletePaymentCardEvent(AppConstants.INVALID_TOKEN));
                    }
                } else {
                    EventBus.getDefault().post(new DeletePaymentCardEvent(AppConstants.ERROR));
                }
            } else {
                EventBus.getDefault().post(new DeletePaymentCardEvent(AppConstants.ERROR));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new DeletePaymentCardEvent(AppConstants.ERROR));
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
