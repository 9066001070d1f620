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
import app.events.GetCharityDetailsFromRequestIdWebJobCompletedEvent;
import app.jobs.BaseJob;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the charity named by a donation request id and posts a
 * GetCharityDetailsFromRequestIdWebJobCompletedEvent with the status and the charity data.
 */
public class GetCharityDetailsFromRequestIdWebJob extends BaseJob {
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int sequence = requestCounter.incrementAndGet();
    private final String requestId;
    private int retryCount;

    public GetCharityDetailsFromRequestIdWebJob(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (requestCounter.get() != 0 && sequence != requestCounter.get()) {
            return;
        }
        retryCount++;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS).build();
            String url = AppConstants.BASE_URL + AppConstants.GET_CHARITY_DETAILS_FROM_UNIQUE_ID + requestId;

            SharedPreferences sp = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sp.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            Response response = httpClient.newCall(httpRequest).execute();
            String bodyString = CryptoUtils.decrypt(response.body().string());

            if (bodyString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new GetCharityDetailsFromRequestIdWebJobCompletedEvent(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                return;
            }
            JSONObject jsonObject = new JSONObject(bodyString);
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                EventBus.getDefault().post(new GetCharityDetailsFromRequestIdWebJobCompletedEvent(
                        jsonObject.getString("status"), jsonObject.getJSONObject("data").toString()));
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new GetCharityDetailsFromRequestIdWebJobCompletedEvent(AppConstants.INVALID_TOKEN, null));
                    }
                } else {
                    EventBus.getDefault().post(new GetCharityDetailsFromRequestIdWebJobCompletedEvent(AppConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new GetCharityDetailsFromRequestIdWebJobCompletedEvent(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new GetCharityDetailsFromRequestIdWebJobCompletedEvent(AppConstants.ERROR, null));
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
