package jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.GetForeignCardsWebJobCompletedEvent;
import app.jobs.BaseJob;
import app.model.PaymentCard;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Loads the user's foreign cards, stores them under USER_FOREIGN_CARD_DETAILS and posts a
 * GetForeignCardsWebJobCompletedEvent.
 */
public class GetForeignCardsWebJob extends BaseJob {
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    private int retryCount;

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }
        retryCount++;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url = AppConstants.BASE_URL + AppConstants.GET_USER_FOREIGN_CARDS;
            SharedPreferences prefs = getApplicationContext()
                    .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url).build();
            String response = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());
            if (response == null) {
                EventBus.getDefault().post(new GetForeignCardsWebJobCompletedEvent(AppConstants.TEMPORARILY_UNAVAILABLE));
                return;
            }
            if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new GetForeignCardsWebJobCompletedEvent(AppConstants.ERROR));
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                JSONObject data = jsonObject.getJSONObject("data");
                List<PaymentCard> paymentCards = CryptoUtils.parsePaymentCards(data);
                if (paymentCards.size() > 0) {
                    editor.putString(AppConstants.USER_FOREIGN_CARD_DETAILS, new Gson().toJson(paymentCards));
                } else {
                    editor.remove(AppConstants.USER_FOREIGN_CARD_DETAILS);
                }
                editor.commit();
                EventBus.getDefault().post(new GetForeignCardsWebJobCompletedEvent(AppConstants.SUCCESS));
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new GetForeignCardsWebJobCompletedEvent(AppConstants.INVALID_TOKEN));
                    }
                } else {
                    EventBus.getDefault().post(new GetForeignCardsWebJobCompletedEvent(AppConstants.ERROR));
                }
            } else {
                EventBus.getDefault().post(new GetForeignCardsWebJobCompletedEvent(AppConstants.ERROR));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new GetForeignCardsWebJobCompletedEvent(AppConstants.ERROR));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
