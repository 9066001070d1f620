/*
 * Sends one withdrawal request for an amount and a user-entered password, and reports the outcome
 * only by posting a ConfigPair on the default EventBus. onRun first drops the job if a newer
 * instance exists. It then builds a JSON payload with the stored device id, encrypts it, posts it
 * with the stored access token and decrypts the reply. A second step parses the reply and maps its
 * status, token error and data fields to event keys. An invalid-token reply triggers one token
 * refresh and a re-entry into onRun, bounded by the per-instance retry counter.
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
import app.events.ConfigPair;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

/**
 * Runs one withdrawal request. The outcome is passed as a ConfigPair to EventBus.getDefault().post, with a status
 * key and an empty detail string.
 */
public class EwaWithdrawJob extends BaseJob {

    private static final String TAG = "EwaWithdrawJob";
    /**
     * Shared by every instance; each constructor increments it, so it always holds the sequence id
     * of the most recently created job.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final String password;
    private final String amount;
    private final int sequenceId;
    private int retryCount;

    public EwaWithdrawJob(String amount, String password) {
        // Jobs get ids 1, 2, 3 in creation order; if job 1 runs after job 2 was created, the
        // counter reads 2 and job 1 returns without posting any event.
        this.sequenceId = instanceCounter.incrementAndGet();
        this.amount = amount;
        this.password = password;

    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // a newer job of this type supersedes this one
        if (instanceCounter.get() != 0 && sequenceId != instanceCounter.get()) {
            return;
        }

        retryCount++;
        String result = "", deviceId, url;
        MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
        SharedPreferences sharedPreferences;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");


            url = AppConstants.BASE_URL + AppConstants.POST_EWA_WITHDRAW;

            JSONObject json = new JSONObject();
            json.put("amount", amount);
            json.put("userEnteredPassword", password);
            json.put("deviceUuid", deviceId);

            // The whole payload is encrypted as one string and sent as plain text; the reply comes
            // back in the same form and is decrypted before any check.
            RequestBody formBody = RequestBody.create(TEXT, CryptoUtils.encrypt(json.toString()));

            Log.d(TAG, "POST_EWA_WITHDRAW url: " + url);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(formBody).url(url).build();

            String encryptedResult = client.newCall(request).execute().body().string();
            result = CryptoUtils.decrypt(encryptedResult);
            Log.d(TAG, "POST_EWA_WITHDRAW encryptedResult: " + encryptedResult);
            Log.d(TAG, "POST_EWA_WITHDRAW result: " + result);
            if (result == null || result.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new ConfigPair(AppConstants.ERROR, ""));
                return;
            }

            // A reply containing the TEMPORARILY_UNAVAILABLE text anywhere is reported as ERROR
            // before any JSON parsing.
            if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ConfigPair(AppConstants.ERROR, ""));
                return;
            }

        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            // A timeout gets its own key; this catch must stay above the Exception catch, since
            // Java rejects a subclass catch placed after its superclass.
            EventBus.getDefault().post(new ConfigPair("mcash_account_validation_timeout", ""));
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new ConfigPair(AppConstants.ERROR, ""));
            return;
        }

        // result is declared outside the first try so this block can parse it; a reply that is not
        // valid JSON throws here and ends as ERROR.
        try {
            JSONObject json = new JSONObject(result);
            //success
            if (json.has("status") && json.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                EventBus.getDefault().post(new ConfigPair(AppConstants.SUCCESS, ""));
                return;
            }

            //access token expired
            if (json.has("error") && json.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                // retryCount is 1 on the first run, so the token is refreshed and onRun runs
                // again; a second INVALID_TOKEN then sees retryCount 2 and posts ERROR. The
                // re-entered run repeats the newer-job check and may return silently.
                if (retryCount < 2) {
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null
                            && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        onRun();
                    } else {
                        EventBus.getDefault().post(new ConfigPair(AppConstants.INVALID_TOKEN, ""));
                    }
                } else {
                    EventBus.getDefault().post(new ConfigPair(AppConstants.ERROR, ""));
                }
                return;
            }

            // The detail of a failure is the data field as a string, or null when data is absent
            // or JSON null.
            if (json.has("data") && !json.isNull("data")) {
                EventBus.getDefault().post(new ConfigPair(AppConstants.FAILED, json.getString("data")));
            } else {
                EventBus.getDefault().post(new ConfigPair(AppConstants.FAILED, null));
            }

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ConfigPair(AppConstants.ERROR, ""));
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
