/*
 * Sends the given randomAmount together with the stored device id in an encrypted PUT and reports
 * the server's status and data as a SourceTarget on the default EventBus. Both the request body
 * and the reply pass through CryptoUtils. The device id is encrypted on its own, and then the
 * whole JSON is encrypted again. No token refresh is attempted.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.SourceTarget;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class VerifyRandomJob extends Job {
    private static final String TAG = "VerifyRandomJob";
    /**
     * Shared by all instances; each construction increments it, so it holds the number of the
     * newest instance.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    final private int jobNumber = jobCounter.incrementAndGet();
    private final String randomAmount;
    private SharedPreferences prefs;

    public VerifyRandomJob(String randomAmount) {
        // Priority 1, requires network connectivity, and asks the job queue to persist the job.
        super(new Params(1).requireNetwork().persist());
        this.randomAmount = randomAmount;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the newest instance sends the request: with jobs #1 and #2 created, #1 returns
        // without posting anything.
        if (jobCounter.get() != 0 && this.jobNumber != jobCounter.get()) {
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL+AppConstants.PUT_VERIFY_RANDOM;

            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String accessToken = prefs.getString(AppConstants.ACCESS_TOKEN, "");
            // A missing device id or token falls back to an empty string, and the request is still
            // sent.
            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");

            // The body is cipher text rather than JSON, hence the text/plain type.
            MediaType jsonMediaType = MediaType.parse("text/plain; charset=utf-8");
            JSONObject json = new JSONObject();
            // The device id is encrypted here and then again as part of the whole JSON encrypted
            // below.
            json.put("deviceId", CryptoUtils.encrypt(deviceId));
            json.put("randomAmount", randomAmount);

            RequestBody requestBody = RequestBody.create(jsonMediaType, CryptoUtils.encrypt(json.toString()));
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, accessToken)
                    .put(requestBody)
                    .url(url)
                    .build();

            String responseBody = client.newCall(request).execute().body().string();
            // The reply is encrypted; every check below works on the decrypted text.
            String decrypted = CryptoUtils.decrypt(responseBody);

            if(decrypted != null) {
                // A reply containing the unavailability marker anywhere becomes
                // TEMPORARILY_UNAVAILABLE without parsing.
                if(!decrypted.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject obj = new JSONObject(decrypted);
                        if (obj.has("status")) {
                            String responseString = obj.getString("status");
                            if (responseString != null && responseString.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                String data = obj.getString("data");
                                EventBus.getDefault().post(new SourceTarget(responseString, data));
                            } else {
                                // A non-success status also reads "data", so a reply without it
                                // throws and is reported as ERROR rather than with its own status.
                                String data = obj.getString("data");
                                EventBus.getDefault().post(new SourceTarget(responseString, data));
                            }
                        } else {
                            EventBus.getDefault().post(new SourceTarget(AppConstants.ERROR, ""));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new SourceTarget(AppConstants.ERROR, ""));
                    }
                } else {
                    EventBus.getDefault().post(new SourceTarget(AppConstants.TEMPORARILY_UNAVAILABLE, ""));
                }
            }else {
                EventBus.getDefault().post(new SourceTarget(AppConstants.ERROR, ""));
            }
        } catch (Exception e) {
            // Network, I/O and encryption failures end here and post ERROR with empty data.
            EventBus.getDefault().post(new SourceTarget(AppConstants.ERROR, ""));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception inside its request, so only a non-Exception Throwable can
        // reach this method.
        return null;
    }
}
