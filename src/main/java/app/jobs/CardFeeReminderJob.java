/*
 * Sends one encrypted POST with an empty JSON object to the card-fee reminder endpoint. When the
 * decrypted reply reports success, it stores the integer 1 under cardPaymentAddtionalCostReminder
 * in the app's private preferences. No event is posted, so that stored value is the only result,
 * and any other outcome leaves the preferences unchanged.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class CardFeeReminderJob extends BaseJob {
    private static final String TAG = "CardFeeReminderJob";

    /**
     * Shared only by instances of this class; each constructor takes the next value, so the
     * counter always equals the id of the most recently created job.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int jobId;
    private int attempts;

    public CardFeeReminderJob() {
        this.jobId = instanceCounter.incrementAndGet();
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does any work.
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            // Example: jobs with ids 1 and 2 exist; when job 1 runs the counter reads 2, so it
            // returns before any request while job 2 proceeds.
            return;
        }

        attempts++;

        try {

            // A fresh client is built on every run, with 60-second connect, write and read
            // timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            String url = AppConstants.BASE_URL + AppConstants.POST_RELOAD_BY_CARD_FEE_REMINDER;

            JSONObject jsonObject = new JSONObject();
            String json = jsonObject.toString();

            // The empty object "{}" is passed through CryptoUtils.encrypt and sent as text/plain.
            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(json));

            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // The reply is decrypted before any check; a null result ends the run without touching
            // preferences.
            String strResponse = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            if (strResponse == null) {
                return;
            }

            // The temporarily-unavailable marker matches anywhere in the text, and such a reply is
            // not parsed.
            if (strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                return;
            }

            try {

                JSONObject mainJsonObject = new JSONObject(strResponse);

                if (mainJsonObject.has("status") && mainJsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                    // Only a case-insensitive success status reaches this write; commit writes
                    // synchronously, before onRun returns.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("cardPaymentAddtionalCostReminder", 1);
                    editor.commit();

                } else if (mainJsonObject.has("data") && mainJsonObject.getString("data") != null) {

                    String strData = mainJsonObject.getString("data");

                } else if (mainJsonObject.has("error")) {

                    String errorToken = mainJsonObject.getString("error");

                    if (errorToken.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (SocketTimeoutException se) {
            // Timeouts and other exceptions are only logged, and onRun returns without throwing.
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
