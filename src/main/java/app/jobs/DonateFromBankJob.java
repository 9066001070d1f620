/*
 * Submits a donation from a bank account to a charity and reports the result on EventBus as a
 * Pair2 of status and optional message. Instances are numbered by a static counter, and only the
 * newest job sends its request. The body combines the constructor fields with the device id stored
 * in shared preferences. Only the serialised whole goes through CryptoUtils.encrypt. The reply is
 * decrypted and reduced to SUCCESS, or to ERROR with the server's message when there is one.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.Pair2;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class DonateFromBankJob extends BaseJob {
    private static final String TAG = "DonateFromBankJob";
    private int attempts;

    private final String userEnteredPassword;
    private final double amount;
    private final String reference;
    private final String charityId;
    private final String accountId;

    private final int instanceId;
    /**
     * Shared across instances; the constructor's incrementAndGet makes the counter equal the
     * newest job's instanceId, which onRun checks before doing anything.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public DonateFromBankJob(String userEnteredPassword,
                             double amount,
                             String reference,
                             String charityId,
                             String accountId) {

        this.instanceId = instanceCounter.incrementAndGet();
        this.userEnteredPassword = userEnteredPassword;
        this.amount = amount;
        this.reference = reference;
        this.charityId = charityId;
        this.accountId = accountId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;
        attempts++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            // Falls back to an empty string when no device id is stored, and that empty value is
            // still sent.
            String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POST_DONATE_FROM_BANK_ACCOUNT;

            JSONObject jsonObject = new JSONObject();
            // Unlike in the account validation job, these fields are not processed one by one;
            // they go into the object as given, and only the whole text goes through encrypt.
            jsonObject.put("userEnteredPassword", userEnteredPassword);
            jsonObject.put("charityId", charityId);
            // amount is written as a JSON number, so 12.5 serialises as 12.5, not "12.5".
            jsonObject.put("amount", amount);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("reference", reference);
            jsonObject.put("accountId", accountId);

            RequestBody body = RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(jsonObject.toString()));

            Request httpRequestBuilder = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String jsonString = client.newCall(httpRequestBuilder)
                    .execute()
                    .body()
                    .string();
            jsonString = CryptoUtils.decrypt(jsonString);

            // A null decrypt result, or a reply containing TEMPORARILY_UNAVAILABLE, posts ERROR
            // with a null message and skips parsing.
            if (jsonString == null) {
                EventBus.getDefault().post(new Pair2(AppConstants.ERROR, null));
                return;
            }

            if (jsonString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new Pair2(AppConstants.ERROR, null));
                return;
            }

            try {
                JSONObject responseJson = new JSONObject(jsonString);

                // Only a status equal to SUCCESS, ignoring case, counts as success; every other
                // parsed reply becomes ERROR.
                if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    EventBus.getDefault().post(new Pair2(AppConstants.SUCCESS, null));
                } else if (responseJson.has("message") && !responseJson.isNull("message")) {
                    EventBus.getDefault().post(new Pair2(AppConstants.ERROR, responseJson.getString("message")));
                } else {
                    EventBus.getDefault().post(new Pair2(AppConstants.ERROR, null));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                EventBus.getDefault().post(new Pair2(AppConstants.ERROR, null));
            }
        } catch (SocketTimeoutException exception) {
            exception.printStackTrace();
            // Timeouts are not told apart here: they post the same ERROR, null pair as any other
            // exception.
            EventBus.getDefault().post(new Pair2(AppConstants.ERROR, null));
        } catch (Exception exception) {
            exception.printStackTrace();
            EventBus.getDefault().post(new Pair2(AppConstants.ERROR, null));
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
