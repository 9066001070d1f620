/*
 * Encrypts a payload given at construction and sends it with a PUT, authorized by the stored
 * access token, to one of two endpoints chosen by bank code. The reply is decrypted, but it is not
 * examined and nothing is posted. Every Exception is swallowed, so the job yields no event or
 * result to callers. Only the most recently constructed instance sends anything.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.CryptoUtils;

import com.birbit.android.jobqueue.RetryConstraint;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.MPG_3DS_COM;
import static app.config.AppConstants.MPG_BOC_3DS;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;

public class ThreeDsAuthJob extends BaseJob {

    private static final String TAG = "ThreeDsAuthJob";

    /**
     * All instances share this counter, and each constructor takes the next value, so the newest
     * job holds the highest id.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    static final Gson gson = new GsonBuilder().create();

    private final int jobId;
    private final String orderId;
    private final String merchantReference;
    private final String sessionToken;
    private final String payload;
    private final String bankCode;
    private final boolean autoCapture;
    private int attemptCount;

    public ThreeDsAuthJob(
            String orderId,
            String merchantReference,
            String sessionToken,
            String payload,
            String bankCode,
            Boolean autoCapture
    ) {
        this.jobId = idCounter.incrementAndGet();
        this.orderId = orderId;
        this.merchantReference = merchantReference;
        this.sessionToken = sessionToken;
        this.payload = payload;
        this.bankCode = bankCode;
        // The Boolean argument is unboxed here, so passing null throws NullPointerException at
        // construction.
        this.autoCapture = autoCapture;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently constructed ThreeDsAuthJob sends its request, and older instances
        // return at once.
        if (this.jobId != idCounter.get()) return;
        attemptCount++;
        try {
            String encryptedResult;
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            // The result of this encryption is not used; the request body encrypts the
            // payload again below.
            CryptoUtils.encrypt(payload);

            String url;

            // Bank code "55" or an empty code selects MPG_BOC_3DS, and any other code selects
            // MPG_3DS_COM. A null bankCode throws here, the catch swallows it, and no request is
            // sent.
            if (bankCode.equalsIgnoreCase("55") || bankCode.equalsIgnoreCase("")) {
                url = BASE_URL + MPG_BOC_3DS;
            } else {
                url = BASE_URL + MPG_3DS_COM;
            }
            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("text/plain; charset=utf-8");
            if (!bankCode.equalsIgnoreCase("55")) {
                bankCode.equalsIgnoreCase("");
            }
            // The body is the encrypted payload passed to the constructor.
            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, CryptoUtils.encrypt(payload));

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Uses PUT with the encrypted payload as a text/plain body. A missing stored token
            // sends an empty Authorization header.
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url)
                    .build();
            // Blocks for up to the 60-second timeouts. Any failure here or in decryption ends
            // silently in the catch below.
            encryptedResult = client.newCall(request).execute().body().string();
            CryptoUtils.decrypt(encryptedResult);
        } catch (Exception e) {
            // failures are ignored
        }

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
