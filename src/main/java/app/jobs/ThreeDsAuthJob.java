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

/**
 * Background job for the 3-D Secure call; it posts no event and discards both the request outcome
 * and any exception.
 */
public class ThreeDsAuthJob extends BaseJob {

    private static final String TAG = "w";

    /**
     * Only the newest ThreeDsAuthJob built runs; any earlier instance returns without sending.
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
        this.autoCapture = autoCapture;
    }

    @Override
    public void l() {
    }

    @Override
    public void n() throws Throwable {
        if (this.jobId != idCounter.get()) return;
        attemptCount++;
        try {
            String encryptedResult;
            wg.a0_2 client = new wg.a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();
            // The result of this encryption is not used; the request body is built from a
            // different value below.
            CryptoUtils.encrypt(payload);

            String url;

            // Bank code "55" or an empty code selects the first endpoint, matched
            // case-insensitively; every other code uses the second.
            if (bankCode.equalsIgnoreCase("55") || bankCode.equalsIgnoreCase("")) {
                url = BASE_URL + MPG_BOC_3DS;
            } else {
                url = BASE_URL + MPG_3DS_COM;
            }
            wg.y_2 mediaType = wg.y_2.g("text/plain; charset=utf-8");
            if (!bankCode.equalsIgnoreCase("55")) {
                bankCode.equalsIgnoreCase("");
            }
            // The body is the encrypted JSON form of an empty string, not the payload passed to
            // the constructor.
            wg.d0_2 body = wg.d0_2.d(mediaType, CryptoUtils.encrypt(gson.toJson("")));

            SharedPreferences preferences = b().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            wg.c0_2 request = new wg.c0_2.a_2()
                    .a(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .k(body)
                    .s(url)
                    .b();
            encryptedResult = client.b(request).i().a().E();
            // The decrypted response is discarded, so callers learn nothing from this job.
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
