/*
 * Sends a user's device signature to the server and reports the result as a TallyRecord of status,
 * message and response code on EventBus. As in the other jobs here, a static counter numbers
 * instances, and onRun goes ahead only for the newest one. Each of the four fields goes through
 * CryptoUtils.encrypt, the resulting JSON text goes through it again, and the reply is decrypted,
 * logged and mapped from its status field.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TallyRecord;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class DeviceSignatureJob extends BaseJob {

    private static final String TAG = "DeviceSignatureJob";
    private int attempts;

    private final String jpUserId;
    private final String deviceId;
    private final String platform;
    private final String signature;
    private final int instanceId;
    /**
     * The constructor's incrementAndGet gives each new job the next number, so the counter's value
     * always matches the latest job created in this process.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public DeviceSignatureJob(String jpUserId,
                              String deviceId,
                              String platform,
                              String signature) {
        this.instanceId = instanceCounter.incrementAndGet();
        this.jpUserId = jpUserId;
        this.deviceId = deviceId;
        this.platform = platform;
        this.signature = signature;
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
            // Each limit here is 60 seconds, half the value used by the payment and donation jobs.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_JUST_PAY_DEVICE_SIGNATURE;

            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");

            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // put escapes each value when the object is serialised; that serialised text is then
            // processed again as a whole before sending.
            JSONObject jsonObject = new JSONObject();
            String jsonString;

            jsonObject.put("jpUserId", CryptoUtils.encrypt(jpUserId));
            jsonObject.put("deviceId", CryptoUtils.encrypt(deviceId));
            jsonObject.put("platform", CryptoUtils.encrypt(platform));
            jsonObject.put("signature", CryptoUtils.encrypt(signature));

            Log.d(TAG, "POST_JUST_PAY_DEVICE_SIGNATURE url: " + url);
            RequestBody body = RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(jsonObject.toString()));

            Request httpRequestBuilder = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            jsonString = client.newCall(httpRequestBuilder)
                    .execute()
                    .body()
                    .string();
            // The decrypted text is logged before the null check, so a failed decrypt logs
            // "response: null" and then posts ERROR.
            jsonString = CryptoUtils.decrypt(jsonString);
            Log.d(TAG, "POST_JUST_PAY_DEVICE_SIGNATURE response: " + jsonString);

            // A null reply or one containing TEMPORARILY_UNAVAILABLE posts ERROR with an empty
            // message and code 0, the same values every local error uses.
            if (jsonString == null) {
                EventBus.getDefault().post(new TallyRecord(AppConstants.ERROR, "", 0));
                return;
            }

            if (jsonString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TallyRecord(AppConstants.ERROR, "", 0));
                return;
            }

            try {
                JSONObject responseJson = new JSONObject(jsonString);

                if (responseJson.has("status")) {
                    String status = responseJson.getString("status");
                    // The event keeps the server's own spelling of status, so a reply matching
                    // SUCCESS in any case is forwarded exactly as received.
                    if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new TallyRecord(status, "", 0));
                    } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {

                        // An error reply needs data and an integer responseCode: data "Bad
                        // signature" with responseCode 401 posts TallyRecord(status, "Bad
                        // signature", 401), while a missing responseCode throws and the catch
                        // posts ERROR, "", 0.
                        if (responseJson.has("data") && responseJson.getString("data") != null) {
                            String message = responseJson.getString("data");
                            int responseCode = responseJson.getInt("responseCode");
                            EventBus.getDefault().post(new TallyRecord(status, message, responseCode));
                        } else {
                            // An error status without data, and any status that is neither SUCCESS
                            // nor ERROR, is reported as FAILURE rather than ERROR.
                            EventBus.getDefault().post(new TallyRecord(AppConstants.FAILURE, "", 0));
                        }
                    } else {
                        EventBus.getDefault().post(new TallyRecord(AppConstants.FAILURE, "", 0));
                    }
                } else {
                    // has("status") was false, so this getString throws and the inner catch posts
                    // ERROR with an empty message and code 0.
                    String status = responseJson.getString("status");
                    if (status.equalsIgnoreCase(AppConstants.FAILURE)) {
                        EventBus.getDefault().post(new TallyRecord(
                                AppConstants.FAILURE, "", 0));
                    }else if (status.equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                        EventBus.getDefault().post(new TallyRecord(
                                AppConstants.INSUFFICIENT_FUNDS, "", 0));
                    } else {
                        EventBus.getDefault().post(new TallyRecord(AppConstants.ERROR, "", 0));
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                EventBus.getDefault().post(new TallyRecord(AppConstants.ERROR, "", 0));
            }

        } catch (SocketTimeoutException exception) {
            exception.printStackTrace();
            // A socket timeout posts the timeout status string with an empty message and code 0;
            // any other exception posts ERROR with the same empty values.
            EventBus.getDefault().post(new TallyRecord("mcash_account_validation_timeout", "", 0));
        } catch (Exception exception) {
            exception.printStackTrace();
            EventBus.getDefault().post(new TallyRecord(AppConstants.ERROR, "", 0));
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
