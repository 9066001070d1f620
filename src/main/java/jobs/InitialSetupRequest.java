package jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.BanksAutoFillEvent;
import app.jobs.BaseJob;
import app.model.Bank;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Loads the bank list (JustPay banks by page, or money-transfer banks by name) and posts a BanksAutoFillEvent.
 */
public class InitialSetupRequest extends BaseJob {
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet();
    private int retryCount;
    private final int page;
    private final String bankName;
    private final boolean isLegacy;
    private final boolean isJustPay;

    public InitialSetupRequest(int page, String bankName, boolean isLegacy, boolean isJustPay) {
        this.page = page;
        this.bankName = bankName;
        this.isLegacy = isLegacy;
        this.isJustPay = isJustPay;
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
            String url = AppConstants.BASE_URL + (isJustPay ? AppConstants.GET_JUST_PAY_BANKS + "?page=" + page
                    : AppConstants.GET_MONEY_TRANSFER_BANKS + "?bankName=" + URLEncoder.encode(bankName, "UTF-8"));
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String response = httpClient.newCall(request).execute().body().string();
            // JustPay bank lists come unencrypted, as MoneyTransferBanksJob reads them
            if (!isJustPay) response = CryptoUtils.decrypt(response);

            if (response == null) {
                EventBus.getDefault().post(new BanksAutoFillEvent(new ArrayList<Bank>()));
                return;
            }
            if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new BanksAutoFillEvent(new ArrayList<Bank>()));
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                String status = jsonObject.getString("status");
                JSONArray data = jsonObject.getJSONArray("data");
                ArrayList<Bank> banks = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    banks.add(new Bank().parseJson(data.getJSONObject(i)));
                }
                EventBus.getDefault().post(new BanksAutoFillEvent(banks));
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new BanksAutoFillEvent(new ArrayList<Bank>()));
                    }
                } else {
                    EventBus.getDefault().post(new BanksAutoFillEvent(new ArrayList<Bank>()));
                }
            } else {
                EventBus.getDefault().post(new BanksAutoFillEvent(new ArrayList<Bank>()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new BanksAutoFillEvent(new ArrayList<Bank>()));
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
