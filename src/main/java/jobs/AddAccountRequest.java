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
import app.events.CreateAccountEvent;
import app.jobs.BaseJob;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Adds a bank account to the JustPay user (to pay or to receive money) and posts a CreateAccountEvent with the new account id.
 */
public class AddAccountRequest extends BaseJob {
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet();
    private int retryCount;
    private final String jpUserId;
    private final String accountNumber;
    private final int bankId;
    private final int defaultStatus;
    private final String deviceId;
    private final boolean toReceiveMoney;
    private final String displayName;

    public AddAccountRequest(String jpUserId, String accountNumber, int bankId, int defaultStatus, String deviceId, boolean toReceiveMoney, String displayName) {
        this.jpUserId = jpUserId;
        this.accountNumber = accountNumber;
        this.bankId = bankId;
        this.defaultStatus = defaultStatus;
        this.deviceId = deviceId;
        this.toReceiveMoney = toReceiveMoney;
        this.displayName = displayName;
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
            String url = AppConstants.BASE_URL + (toReceiveMoney ? AppConstants.POST_RECEIVE_MONEY_CREATE_ACCOUNT : AppConstants.POST_JUST_PAY_CREATE_ACCOUNT);
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(new JSONObject()
                    .put("jpUserId", CryptoUtils.encrypt(jpUserId))
                    .put("accountNumber", CryptoUtils.encrypt(accountNumber))
                    .put("bankCode", CryptoUtils.encrypt(String.valueOf(bankId)))
                    .put("defaultStatus", defaultStatus)
                    .put("deviceId", CryptoUtils.encrypt(deviceId))
                    .put("displayName", CryptoUtils.encrypt(displayName))
                    .toString()));

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            String response = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());

            if (response == null) {
                EventBus.getDefault().post(new CreateAccountEvent(AppConstants.ERROR, "", 0));
                return;
            }
            if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new CreateAccountEvent(AppConstants.TEMPORARILY_UNAVAILABLE, "", 0));
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                String status = jsonObject.getString("status");
                EventBus.getDefault().post(new CreateAccountEvent(status, CryptoUtils.decrypt(jsonObject.getString("data")), 0));
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new CreateAccountEvent(AppConstants.INVALID_TOKEN, "", 0));
                    }
                } else {
                    EventBus.getDefault().post(new CreateAccountEvent(AppConstants.ERROR, "", 0));
                }
            } else if (jsonObject.has("status") && jsonObject.has("data") && jsonObject.has("responseCode")) {
                EventBus.getDefault().post(new CreateAccountEvent(jsonObject.getString("status"), jsonObject.getString("data"), jsonObject.getInt("responseCode")));
            } else {
                EventBus.getDefault().post(new CreateAccountEvent(AppConstants.ERROR, "", 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CreateAccountEvent(AppConstants.ERROR, "", 0));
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
