/*
 * Verifies a one-time password against a key for this device and posts the outcome as a
 * TypedValue2 on the default EventBus. onRun encrypts the otp, key and stored device id as one
 * JSON string and posts it with the stored access token. It decrypts the reply and passes the
 * server's status and data through unchanged. Replies without a status, unparsable replies, a null
 * decryption result and exceptions all become ERROR with empty data. A reply containing the
 * temporarily-unavailable text becomes TEMPORARILY_UNAVAILABLE.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TypedValue2;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class VerifyOtpJob extends com.birbit.android.jobqueue.Job {
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * Only the newest instance runs; older queued verifications return in onRun() without posting.
     */
    private final int jobId = jobCounter.incrementAndGet();
    private static final String TAG;
    private final String otp;
    private final String key;
    /**
     * Assigned at the start of each onRun and read for both the device id and the access token.
     */
    private SharedPreferences preferences;

    public VerifyOtpJob(final String otp, final String key) {
        // Priority 1, requires network, and is not marked for persistence.
        super(new com.birbit.android.jobqueue.Params(1).requireNetwork());
        this.otp = otp;
        this.key = key;
    }

    public void onAdded() {
    }

    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work
        if (this.jobId != VerifyOtpJob.jobCounter.get()) {
            return;
        }
        try {
            final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
            final String url = AppConstants.BASE_URL + AppConstants.MT_OTP_VERIFY;
            Log.d(VerifyOtpJob.TAG, "MT_OTP_VERIFY url: " + url);
            final Context context = this.getApplicationContext();
            this.preferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // An empty device id is sent when none is stored.
            final String deviceId = this.preferences.getString(AppConstants.DEVICE_ID, "");
            // The body is encrypted text rather than raw JSON, so it is labelled text/plain.
            final MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            final JSONObject params = new JSONObject();
            params.put("otp", this.otp);
            params.put("key", this.key);
            params.put("deviceId", deviceId);
            final RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(params.toString()));
            // The stored token is sent unchanged as the Authorization value, or an empty string if
            // none is saved.
            final Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, this.preferences.getString(AppConstants.ACCESS_TOKEN, "")).post(body).url(url).build();
            final String encryptedResult = httpClient.newCall(request).execute().body().string();
            final String result = CryptoUtils.decrypt(encryptedResult);
            if (result != null) {
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        final JSONObject jResult = new JSONObject(result);
                        if (jResult.has("status")) {
                            final String status = jResult.getString("status");
                            // Success and other statuses both post the status and data unchanged.
                            // data is required in both cases, and its absence throws into the
                            // catch, which posts ERROR.
                            if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                final String data = jResult.getString("data");
                                EventBus.getDefault().post(new TypedValue2(status, data));
                                return;
                            }
                            if (status != null) {
                                final String data = jResult.getString("data");
                                EventBus.getDefault().post(new TypedValue2(status, data));
                                return;
                            }
                            EventBus.getDefault().post(new TypedValue2(AppConstants.ERROR, ""));
                            return;
                        }
                        else {
                            // A reply with no status key is treated as an error with empty data.
                            EventBus.getDefault().post(new TypedValue2(AppConstants.ERROR, ""));
                            return;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new TypedValue2(AppConstants.ERROR, ""));
                        return;
                    }
                }
                // Unlike RtpRequestJob, this keeps the unavailable status distinct from ERROR.
                EventBus.getDefault().post(new TypedValue2(AppConstants.TEMPORARILY_UNAVAILABLE, ""));
            }
            else {
                EventBus.getDefault().post(new TypedValue2(AppConstants.ERROR, ""));
            }
        }
        catch (Exception e2) {
            // Network and encryption failures post ERROR without printing a stack trace.
            EventBus.getDefault().post(new TypedValue2(AppConstants.ERROR, ""));
        }
    }

    protected void onCancel(final int n, final Throwable t) {
    }

    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(final Throwable t, final int n, final int n2) {
        return null;
    }

    static {
        // Runs at class initialization, so the tag is set before any instance logs with it.
        TAG = "VerifyOtpJob";
    }
}
