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
import app.events.FavouritesLoadedEvent;
import app.jobs.BaseJob;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Loads one page of the user's money-transfer favourites for the given transfer types and posts a FavouritesLoadedEvent.
 */
public class GetMoneyTransferFavouritesRequest extends BaseJob {
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet();
    private int retryCount;
    private final int pageNo;
    private final String transferTypeList;
    private final boolean isSingleResult;

    public GetMoneyTransferFavouritesRequest(int pageNo, String transferTypeList, boolean isSingleResult) {
        this.pageNo = pageNo;
        this.transferTypeList = transferTypeList;
        this.isSingleResult = isSingleResult;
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
            String url = AppConstants.BASE_URL + AppConstants.GET_ALL_FAVORITES_FOR_MONEY_TRANSFER + "?pageNo=" + pageNo + "&transferTypeList=" + transferTypeList;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String response = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());

            if (response == null) {
                EventBus.getDefault().post(new FavouritesLoadedEvent(AppConstants.ERROR, null));
                return;
            }
            if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new FavouritesLoadedEvent(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                String status = jsonObject.getString("status");
                EventBus.getDefault().post(new FavouritesLoadedEvent(status, jsonObject.getJSONArray("data")));
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new FavouritesLoadedEvent(AppConstants.INVALID_TOKEN, null));
                    }
                } else {
                    EventBus.getDefault().post(new FavouritesLoadedEvent(AppConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new FavouritesLoadedEvent(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new FavouritesLoadedEvent(AppConstants.ERROR, null));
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
