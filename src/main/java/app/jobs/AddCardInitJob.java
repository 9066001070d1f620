/*
 * Sends one encrypted request to start adding a card and reports the outcome on the EventBus as an
 * OrderedPair. onRun builds a JSON body holding the encrypted stored device id, the type and the
 * default status. It encrypts the whole JSON text, posts it with the stored access token, then
 * decrypts the reply. A SUCCESS status with data posts SUCCESS and that data string; every other
 * outcome, including exceptions and cancellation, posts ERROR with a null value. Only the most
 * recently constructed instance does any work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.OrderedPair;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class AddCardInitJob extends BaseJob {

    private final static String TAG = "AddCardInitJob";
    // Shared by all instances of this class, and each constructor call takes the next value, so it
    // holds the runId of the newest job.
    private final static AtomicInteger latestRunId = new AtomicInteger(0);

    private final int runId = latestRunId.incrementAndGet();
    private final int type;
    private final String defaultStatus;

    private int attempts;

    public AddCardInitJob(int type, String defaultStatus) {
        this.type = type;
        this.defaultStatus = defaultStatus;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself and posts ERROR, so only a Throwable that is not an
        // Exception can lead here.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Cancellation is reported like a failed request, so a subscriber waiting for a result
        // still receives one.
        EventBus.getDefault().post(new OrderedPair(
                AppConstants.ERROR,
                null));
    }

    @Override
    public void onRun() throws Throwable {
        // makes sure that only the latest run is not skipped
        if (latestRunId.get() != 0 && runId != latestRunId.get()) return;
        // Example of the check above: jobs constructed with runIds 1, 2 and 3 leave the counter at
        // 3, so job 1 returns without posting any event and only job 3 gets this far.
        attempts ++;
        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL
                    + AppConstants.POST_INITIATE_SAMPATH_ADD_CARD;
            Log.d(TAG, "POST_INITIATE_SAMPATH_ADD_CARD url: " + url);

            SharedPreferences sharedPreferences =
                    getApplicationContext().getSharedPreferences(
                            AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            JSONObject json = new JSONObject();
            // The device id is encrypted on its own here, and the JSON holding it is encrypted
            // again as a whole before sending.
            json.put("deviceUuid",
                    CryptoUtils.encrypt(
                            sharedPreferences
                                    .getString(AppConstants.DEVICE_ID ,"")));
            json.put("type", type);
            json.put("defaultStatus", defaultStatus);
            Log.d(TAG, "POST_INITIATE_SAMPATH_ADD_CARD json: " + json);

            String enc = CryptoUtils.encrypt(json.toString());
            Log.d(TAG, "POST_INITIATE_SAMPATH_ADD_CARD encryptedRequest: " + enc);

            // The body is the encrypted text, sent with a plain-text media type rather than as
            // JSON.
            RequestBody body = RequestBody.create(mediaType, enc);

            Request request =
                    new Request.Builder()
                            .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                            .post(body)
                            .url(url)
                            .build();

            // The HTTP status code is not checked; the outcome is decided only by the decrypted
            // body.
            String encResult = client.newCall(request).execute().body().string();
            String result = CryptoUtils.decrypt(encResult);

            Log.d(TAG, "POST_INITIATE_SAMPATH_ADD_CARD encryptedResult: " + encResult);
            Log.d(TAG, "POST_INITIATE_SAMPATH_ADD_CARD result: " + result);

            if (result != null) {
                JSONObject respObj = new JSONObject(result);
                // getString throws if status is absent; the catch below turns that into ERROR.
                if (respObj.getString("status")
                        .equalsIgnoreCase(AppConstants.SUCCESS)) {

                    if (respObj.has("data") && respObj.getString("data") != null) {

                        String data = respObj.getString("data");
                        EventBus.getDefault().post(new OrderedPair(
                                AppConstants.SUCCESS,
                                data));

                    } else {

                        EventBus.getDefault().post(new OrderedPair(
                                AppConstants.ERROR,
                                null));
                    }

                } else {
                    // Whether or not data is empty, a failure status posts ERROR with no value; a
                    // missing data key makes getString throw, which also ends in ERROR.
                    if (!respObj.getString("data")
                            .equalsIgnoreCase("")) {
                        EventBus
                                .getDefault()
                                .post(new OrderedPair(AppConstants.ERROR, null));
                    } else {
                        EventBus
                                .getDefault()
                                .post(new OrderedPair(AppConstants.ERROR, null));
                    }
                }
            } else {
                EventBus
                        .getDefault()
                        .post(new OrderedPair(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, from building the request to parsing the reply, ends in the same
            // ERROR pair.
            EventBus.getDefault().post(new OrderedPair(AppConstants.ERROR, null));
        }
    }

    @Override
    public void onAdded() {

    }
}
