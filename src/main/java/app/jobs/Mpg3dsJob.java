/*
 * Sends an encrypted payload with an authorized PUT to the payment endpoint named in AppConstants,
 * selecting the variant through the type query parameter. The response body is read and passed
 * through CryptoUtils.decrypt, and any exception is caught without rethrowing. No EventBus event
 * is posted on any path, so a caller learns nothing from a run. The same newest-instance guard as
 * the other jobs applies.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Mpg3dsJob extends BaseJob {
    private static final String TAG = "Mpg3dsJob";
    static final Gson gson = new GsonBuilder().create();
    private static final AtomicInteger sCounter = new AtomicInteger(0);
    private final String sessionKey;
    private final String token;
    private final String mobileNumber;
    private final String payload;
    private final String extra;
    private final boolean flag;
    private final int type;
    private final int jobId;

    public Mpg3dsJob(String _sessionKey, String _token, String _msisdn, String _payload,
                     String _extra, Boolean _flag, int _type) {

        jobId = sCounter.incrementAndGet();
        sessionKey = _sessionKey;
        token = _token;
        mobileNumber = _msisdn;
        payload = _payload;
        extra = _extra;
        // _flag is a Boolean unboxed into a boolean field, so passing null throws
        // NullPointerException in the constructor.
        flag = _flag;
        type = _type;
    }


    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently constructed instance gets past this check.
        if (sCounter.get() != 0 && jobId != sCounter.get()) {
            return;
        }
        attempts++;

        try {
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
            String payload_enc = CryptoUtils.encrypt(payload);
            // The type is appended as a plain query value, e.g. type 2 gives ?type=2.
            String url = AppConstants.BASE_URL+ AppConstants.MPG_CARGILLS_PAYMENT_3DS_V2+"?type="+type;

            // The encrypted text goes in a text/plain body; the type travels only in the URL.
            RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), payload_enc);
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String responseStr = client.newCall(new Request.Builder().addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "")).put(body).url(url).build()).execute().body().string();
            CryptoUtils.decrypt(responseStr);
        }
        catch (Exception e) {

        }
    }

    private int attempts;

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Exceptions from the request never reach this, since onRun catches them; it returns no
        // RetryConstraint.
        return null;
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {
    }
}
