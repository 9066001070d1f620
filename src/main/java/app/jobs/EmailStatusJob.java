/*
 * Asks the server for the email status linked to a mobile number and posts the result on the
 * default EventBus. The number is encrypted and URL-encoded into a GET query. The reply is parsed
 * as plain JSON, with no decryption step and no Authorization header on the request. Success and
 * known error replies post a SwappedPair, while any exception posts a NameOnly event instead, so a
 * SwappedPair subscriber receives nothing in that case.
 */
package app.jobs;

import android.content.Context;

import com.birbit.android.jobqueue.RetryConstraint;
import com.birbit.android.jobqueue.log.CustomLogger;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.SwappedPair;
import app.events.NameOnly;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class EmailStatusJob extends BaseJob {

    private static final String TAG = CustomLogger.class
            .getSimpleName();
    /**
     * The counter is never reset, so it only grows for the life of the process.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Only the instance created last passes the sequence check in onRun().
     */
    private final int sequence = EmailStatusJob.instanceCounter.incrementAndGet();
    private final String mobileNumber;
    private int attemptCount;

    public EmailStatusJob(String mobileNumber) {
        super();
        this.mobileNumber = mobileNumber;
    }

    @Override
    public void onAdded() {

    }


    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind runs
        if (EmailStatusJob.instanceCounter.get() != 0 && sequence != EmailStatusJob.instanceCounter.get()) return;

        this.attemptCount ++;
        final String encoded;

        try {

            // Connect, write and read timeouts here are 60 seconds each.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();
            // The ciphertext is URL-encoded as UTF-8 so it can be placed in the query string as
            // the mobileNumber value.
            encoded = URLEncoder.encode(CryptoUtils.encrypt(mobileNumber),"utf-8");

            final String url = AppConstants.BASE_URL + AppConstants.GET_USER_EMAIL_STATUS + "?mobileNumber=" + encoded;

            this.getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            final Request getRequest = new Request.Builder().get().url(url).build();

            String response = httpClient.newCall(getRequest).execute().body().string();

            // A busy-server marker posts a SwappedPair whose first value is
            // TEMPORARILY_UNAVAILABLE rather than ERROR.
            if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObject = new JSONObject(response);

                String statusTxt = "";
                String decrypted = "";

                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                    statusTxt = jsonObject.getString("status");
                    final String encrypted = jsonObject.getString("data");
                    // The data string is posted unchanged as the second value; nothing is
                    // decrypted here.
                    decrypted = encrypted;

                    EventBus.getDefault().post(new SwappedPair(statusTxt, decrypted));
                } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                    // An invalid-token reply posts ERROR; this job never calls refreshAuthToken().
                    EventBus.getDefault().post(new SwappedPair(AppConstants.ERROR, null));

                }
                else {
                    // Any other reply posts a pair with both values null.
                    EventBus.getDefault().post(new SwappedPair(null, null));
                }


            } else {
                EventBus.getDefault().post(new SwappedPair(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            // Encryption, network and JSON errors all end here.
            EventBus.getDefault().post(new NameOnly(null));
        }


    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun() catches every Exception, so only throwables that are not Exceptions reach this
        // method.
        return null;
    }
}
