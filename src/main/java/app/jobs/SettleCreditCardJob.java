/*
 * Settles a credit card by account or by wallet as a queued job and reports the outcome as one
 * LabeledText event. The settlement type picks the endpoint and whether the account device id goes
 * into the body; the rest of the body comes from the constructor and the stored device id. The
 * JSON is encrypted, posted with the stored access token, and the reply is decrypted and parsed.
 * Success carries a JSON of cashback and surprise points; a message, an invalid-token refresh,
 * FAILED, a timeout status or ERROR cover the other cases.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.LabeledText;

public class SettleCreditCardJob extends BaseJob {
    private static final String TAG = "SettleCreditCardJob";
    private int attemptCount;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * The static counter gives each instance the next number, so only the most recently
     * constructed settlement job passes the guard in onRun.
     */
    private final int jobId = instanceCounter.incrementAndGet();

    private final String password, reference, accountName, toAccountNumber, amount;
    private final int bankId, settlementType;
    private final long jpAccountDeviceId;

    public SettleCreditCardJob(String password, String accountName, String toAccountNumber, String amount, int bankId, long jpAccountDeviceId, int settlementType, String reference) {
        this.password = password;
        this.accountName = accountName;
        this.toAccountNumber = toAccountNumber;
        this.amount = amount;
        this.bankId = bankId;
        this.jpAccountDeviceId = jpAccountDeviceId;
        this.settlementType = settlementType;
        this.reference = reference;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        //Skip if a newer instance of this job has been created since this one
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) return;
        // 1 on the first pass and 2 on the re-run after a token refresh, which allows only one
        // refresh.
        attemptCount = ++attemptCount;
        try {

            // A new client with 60-second timeouts is built per pass; a timeout is caught as
            // SocketTimeoutException.
            final okhttp3.OkHttpClient client = (new okhttp3.OkHttpClient.Builder()).connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
            final SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            final String deviceId = sharedPrefs.getString(AppConstants.DEVICE_ID, "");
            final okhttp3.MediaType MEDIA_TYPE = okhttp3.MediaType.parse("text/plain; charset=utf-8");

            String requestUrl = "";
            // Type 1 uses the account endpoint and type 2 the wallet endpoint; any other value
            // leaves the URL empty, the request builder then throws, and the outer catch posts
            // ERROR.
            switch (settlementType) {
                case 1:
                    requestUrl = AppConstants.BASE_URL + AppConstants.POST_SETTLE_CREDIT_CARD_BY_ACCOUNT;
                    break;
                case 2:
                    requestUrl = AppConstants.BASE_URL + AppConstants.POST_SETTLE_CREDIT_CARD_BY_WALLET;
                    break;
            }

            JSONObject obj = new JSONObject();
            obj.put("userEnteredPassword", password);
            // The account device id is sent only for account settlement; a wallet settlement omits
            // the key entirely.
            if (settlementType == 1)
                obj.put("jpAccountDeviceId", jpAccountDeviceId);
            obj.put("name", accountName);
            obj.put("toAccountNumber", toAccountNumber);
            obj.put("amount", amount);
            obj.put("bankId", bankId);
            obj.put("deviceId", deviceId);
            // The reference is sent as given, with no fallback when it is empty.
            obj.put("reference", reference);
            String json = obj.toString();
            // Only the complete JSON string is encrypted, and it is sent as plain text with UTF-8
            // charset.
            final okhttp3.RequestBody body = okhttp3.RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(json));
            Log.d(TAG, "POST_SETTLE_CREDIT_CARD url: " + requestUrl);

            final okhttp3.Request request = (new okhttp3.Request.Builder()).addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, "")).post(body)
                    .url(requestUrl).build();

            // A failed call or missing body throws here; a null from decrypt is reported below as
            // ERROR.
            String result = CryptoUtils.decrypt(client.newCall(request).execute().body().string());
            Log.d(TAG, "POST_SETTLE_CREDIT_CARD result: " + result);

            if (result != null) {
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject respObj = new JSONObject(result);
                        // Both point values must be present in a success reply, otherwise
                        // getDouble throws and the inner catch posts ERROR instead of SUCCESS.
                        if (respObj.has("status") && respObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            final JSONObject responseObj = new JSONObject();
                            responseObj.put("cashbackAmountInPoints", respObj.getDouble("cashbackAmountInPoints"));
                            responseObj.put("surpriseAmountInPoints", respObj.getDouble("surpriceAmountInPoints"));

                            org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledText(AppConstants.SUCCESS, responseObj.toString()));
                        } else if (respObj.has("message") && respObj.getString("message") != null) {
                            // Any non-success reply with a message is reported as ERROR with that
                            // message, so the invalid-token check below runs only when there is no
                            // message.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledText(AppConstants.ERROR, respObj.getString("message")));
                        } else if (respObj.has("error") && respObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Trace: attemptCount 1 refreshes the token and re-runs onRun; a
                            // second invalid token then sees 2 and posts ERROR.
                            if (attemptCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                    onRun();
                                else
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledText(AppConstants.INVALID_TOKEN, null));
                            } else org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledText(AppConstants.ERROR, null));
                        } else org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledText(AppConstants.FAILED, null));
                    } catch (Exception e) {
                        // Unparseable reply text or a key of the wrong type is reported as ERROR.
                        e.printStackTrace();
                        org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledText(AppConstants.ERROR, null));
                    }
                } else org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledText(AppConstants.ERROR, null));
            } else org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledText(AppConstants.ERROR, null));
        } catch (SocketTimeoutException exx) {
            // A socket timeout gets its own status string, separate from the general ERROR.
            exx.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledText("mcash_account_validation_timeout", null));
        } catch (Exception ex) {
            ex.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledText(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int counter, int constraint) {
        // onRun catches every Exception itself, so only throwables that are not Exceptions reach
        // this point.
        return null;
    }
}
