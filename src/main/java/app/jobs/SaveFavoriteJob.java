package app.jobs;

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
import app.events.CountedName;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Saves (or updates) a bill favourite and posts a CountedName with the status and the favourites count the server returns.
 */
public class SaveFavoriteJob extends BaseJob {
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet();
    private int retryCount;
    private final String accountNumber;
    private final String productType;
    private final boolean isFavourite;
    private final String name;
    private final String productId;
    private final String companyName;

    public SaveFavoriteJob(String accountNumber, String productType, boolean isFavourite, String name, String productId, String companyName) {
        this.accountNumber = accountNumber;
        this.productType = productType;
        this.isFavourite = isFavourite;
        this.name = name;
        this.productId = productId;
        this.companyName = companyName;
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
            String url = AppConstants.BASE_URL + AppConstants.POST_SAVE_FAVORITE_FOR_BILL;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(requestJson().toString()));

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            String response = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());

            if (response == null) {
                EventBus.getDefault().post(new CountedName(AppConstants.ERROR, 0));
                return;
            }
            if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new CountedName(AppConstants.TEMPORARILY_UNAVAILABLE, 0));
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                String status = jsonObject.getString("status");
                int count = jsonObject.has("data") && !jsonObject.isNull("data") ? jsonObject.getInt("data") : 0;
                EventBus.getDefault().post(new CountedName(status, count));
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new CountedName(AppConstants.INVALID_TOKEN, 0));
                    }
                } else {
                    EventBus.getDefault().post(new CountedName(AppConstants.ERROR, 0));
                }
            } else {
                EventBus.getDefault().post(new CountedName(AppConstants.ERROR, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CountedName(AppConstants.ERROR, 0));
        }
    }

    private JSONObject requestJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("accountNumber", accountNumber);
        json.put("productType", productType);
        json.put("isFavourite", isFavourite);
        json.put("name", name);
        json.put("productId", productId);
        json.put("companyName", companyName);
        return json;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
