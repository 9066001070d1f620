/*
 * Posts a resend-OTP request for a user, identified by a numeric user id, a jpUserId string and
 * the device id kept in shared preferences. Each of the three values is encrypted on its own
 * inside a JSON object; the object is then encrypted again and posted with the stored access
 * token. The decrypted reply is reported as a TextPairE event on the default EventBus, always with
 * a non-null message. Only the newest constructed instance sends, through a static-counter check
 * at the start of onRun. The URL, parameters and reply are also written to the debug log.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TextPairE;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

public class ResendOtpJob extends BaseJob {

    private static final String TAG = "ResendOtpJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int instanceId;
    private final String jpUserId;
    private final long userId;

    private int attemptCount;

    public ResendOtpJob(long userId, String jpUserId) {
        super();
        instanceId = instanceCounter.incrementAndGet();
        this.jpUserId = jpUserId;
        this.userId = userId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently constructed instance gets past this check; older ones return
        // without a request or an event.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        attemptCount++;

        try {

            // This job uses 60-second connect, write and read limits; a timeout posts its own
            // event key below.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_RESEND_OTP;
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            JSONObject jsonObject = new JSONObject();
            // userId is encrypted as its decimal string, so 1234 becomes "1234" first. A missing
            // device id is sent as an encrypted empty string.
            jsonObject.put("id", CryptoUtils.encrypt("" + this.userId));
            jsonObject.put("jpUserId", CryptoUtils.encrypt(this.jpUserId));
            jsonObject.put("deviceUuid", CryptoUtils.encrypt(prefs.getString(AppConstants.DEVICE_ID, "")));

            // The logged params contain the already encrypted values; the lines after it log the
            // same values in plain form.
            Log.d(TAG, "POST_RESEND_OTP url: " + url);
            Log.d(TAG, "POST_RESEND_OTP params: " + jsonObject);
            Log.d(TAG, "POST_RESEND_OTP id: " + this.userId);
            Log.d(TAG, "POST_RESEND_OTP jpUserId: " + this.jpUserId);
            Log.d(TAG, "POST_RESEND_OTP deviceUuid: " + prefs.getString(AppConstants.DEVICE_ID, ""));

            // The object, already holding encrypted fields, is encrypted again as a whole to form
            // the body.
            RequestBody requestBody = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));
            Request request = new Request.Builder().header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody).url(url)
                    .build();
            Response response = client.newCall(request).execute();
            String strResponse = CryptoUtils.decrypt(response.body().string());

            Log.d(TAG, "POST_RESEND_OTP response: " + strResponse);

            // Unlike the other jobs, the failure event here carries an empty string rather than
            // null as its message.
            if (strResponse == null || strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                //api did not return proper response
                EventBus.getDefault().post(new TextPairE(AppConstants.ERROR, ""));
                return;
            }

            try {
                JSONObject responseJson = new JSONObject(strResponse);

                if (responseJson.has("status")) {
                    String status = responseJson.getString("status");
                    // The event key is the server's own status string, which matches SUCCESS only
                    // when case is ignored. A reply of "Success" is therefore posted as "Success".
                    if ( status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // OTP sent successfully
                        EventBus.getDefault().post(new TextPairE(status, ""));
                        return;
                    } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {
                        // An ERROR status with data posts that text under the server's status
                        // string. An ERROR status without data is reported as FAILURE.
                        if (responseJson.has("data") && responseJson.getString("data") != null) {
                            String errorMsg = responseJson.getString("data");
                            EventBus.getDefault().post(new TextPairE(status, errorMsg));
                            return;
                        } else {
                            EventBus.getDefault().post(new TextPairE(AppConstants.FAILURE, ""));
                        }
                    } else {
                        // Any status other than success or error is reported as FAILURE.
                        EventBus.getDefault().post(new TextPairE(AppConstants.FAILURE, ""));
                    }
                } else {
                    if (responseJson.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) {
                        EventBus.getDefault().post(new TextPairE(AppConstants.FAILURE, ""));
                    } else if (responseJson.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                        EventBus.getDefault().post(new TextPairE(AppConstants.INSUFFICIENT_FUNDS, ""));
                    } else {
                        EventBus.getDefault().post(new TextPairE(AppConstants.ERROR, ""));
                    }
                }

            } catch (Exception er) {
                er.printStackTrace();
                // Text that is not valid JSON ends up here as a generic ERROR with an empty
                // message.
                EventBus.getDefault().post(new TextPairE(AppConstants.ERROR, ""));
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts post their own key rather than ERROR, so a listener can tell them apart
            // from other failures.
            EventBus.getDefault().post(new TextPairE("mcash_account_validation_timeout", ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TextPairE(AppConstants.ERROR, ""));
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
