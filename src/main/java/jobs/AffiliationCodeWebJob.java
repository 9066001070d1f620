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
import app.events.AffiliationCodeWebJobCompletedEvent;
import app.events.AuthRefreshCompletedEvent;
import app.jobs.BaseJob;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Creates (or fetches) the user's affiliation code and posts an AffiliationCodeWebJobCompletedEvent with it.
 */
public class AffiliationCodeWebJob extends BaseJob {
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet();
    private int retryCount;
    private final String mobileNumber;

    public AffiliationCodeWebJob(String mobileNumber) {
        this.mobileNumber = mobileNumber;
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
            String url = AppConstants.BASE_URL + AppConstants.GET_AFFILIATION_CODE;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(new JSONObject().put("mobileNumber", mobileNumber).toString()));

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            String response = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());

            if (response == null) {
                EventBus.getDefault().post(new AffiliationCodeWebJobCompletedEvent(AppConstants.ERROR, mobileNumber, null));
                return;
            }
            if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new AffiliationCodeWebJobCompletedEvent(AppConstants.TEMPORARILY_UNAVAILABLE, mobileNumber, null));
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                String status = jsonObject.getString("status");
                EventBus.getDefault().post(new AffiliationCodeWebJobCompletedEvent(status, mobileNumber, jsonObject.getString("data")));
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new AffiliationCodeWebJobCompletedEvent(AppConstants.INVALID_TOKEN, mobileNumber, null));
                    }
                } else {
                    EventBus.getDefault().post(new AffiliationCodeWebJobCompletedEvent(AppConstants.ERROR, mobileNumber, null));
                }
            } else {
                EventBus.getDefault().post(new AffiliationCodeWebJobCompletedEvent(AppConstants.ERROR, mobileNumber, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new AffiliationCodeWebJobCompletedEvent(AppConstants.ERROR, mobileNumber, null));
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
