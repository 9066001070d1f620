/*
 * Sends a string of saved numbers to the server and, once the server confirms, removes the
 * REMEMBER_PREPAID_NUMBERS preference. onRun wraps the string in a JSON object and posts it
 * unencrypted with the stored access token. It reads a plain JSON reply, then posts a TextHolder2
 * event with the server's success status or ERROR. Only the most recently constructed instance
 * does any work, and there is no token refresh here.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.events.TextHolder2;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

public class UpdateSavedNumbersJob extends BaseJob {
    private static final String TAG = "UpdateSavedNumbersJob";
    /**
     * Per-class counter compared with serial, so only the newest instance sends its request.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final String numbers;
    private final int serial = instanceCounter.incrementAndGet();

    public UpdateSavedNumbersJob(String data) {
        this.numbers = data;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does any work
        if (instanceCounter.get() != 0 && serial != instanceCounter.get()) return;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.UPDATE_SAVED_NUMBERS;

            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            // Double quotes are stripped so the value cannot close the JSON string early: for
            // input a"b the body is {"data":"ab"}. A null string throws here and ends as ERROR.
            RequestBody body = RequestBody.create(JSON, "{\"data\":\"" + numbers.replace("\"", "") + "\"}");
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Response response = client.newCall(
                    new Request.Builder()
                            .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                            .post(body)
                            .url(url)
                            .build()
            ).execute();
            // The reply is parsed directly as JSON, so a non-JSON body throws and is reported as
            // ERROR.
            String result = response.body().string();

            JSONObject jsonObject = new JSONObject(result);

            if (jsonObject.has("status")) {
                String status = jsonObject.getString("status");
                // Status is compared ignoring case, and the server's own string is what gets
                // posted.
                if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // Drop the locally remembered prepaid numbers
                    SharedPreferences.Editor editor = prefs.edit();
                    // commit writes synchronously, so the preference is already removed by the
                    // time subscribers receive the success event.
                    editor.remove(AppConstants.REMEMBER_PREPAID_NUMBERS);
                    editor.commit();

                    EventBus.getDefault().post(new TextHolder2(status));
                } else {
                    EventBus.getDefault().post(new TextHolder2(AppConstants.ERROR));
                }
            } else {
                // A reply with no status field counts as failure, and the stored numbers are kept.
                EventBus.getDefault().post(new TextHolder2(AppConstants.ERROR));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TextHolder2(AppConstants.ERROR));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
