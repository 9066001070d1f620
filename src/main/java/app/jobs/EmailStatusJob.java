package app.jobs;

import android.content.Context;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.SwappedPair;
import app.events.NameOnly;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

/**
 * Asks the server for the e-mail status tied to a mobile number and posts a SwappedPair result.
 */
public class EmailStatusJob extends BaseJob {

    private static final String TAG = JobLogger.class
            .getSimpleName();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Only the instance created last passes the sequence check in n().
     */
    private final int sequence = EmailStatusJob.instanceCounter.incrementAndGet();
    private final String mobileNumber;
    private int attemptCount;

    public EmailStatusJob(String mobileNumber) {
        super();
        this.mobileNumber = mobileNumber;
    }

    @Override
    public void l() {

    }


    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    public void n() throws Throwable {

        // Only the most recently created job of this kind runs
        if (sequence != EmailStatusJob.instanceCounter.get()) return;

        this.attemptCount ++;
        final String encoded;

        try {

            a0_2 httpClient = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();
            // The number is encrypted first and then URL-encoded so the ciphertext survives as a
            // query parameter.
            encoded = URLEncoder.encode(CryptoUtils.encrypt(mobileNumber),"utf-8");

            final String url = AppConstants.BASE_URL + AppConstants.GET_USER_EMAIL_STATUS + "?mobileNumber=" + encoded;

            this.b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Unlike the other jobs, no authorization header is sent and the response is not
            // decrypted.
            final c0_2 getRequest = new c0_2.a_2().d().s(url).b();

            String response = httpClient.b(getRequest).i().a().E();

            // A null response body would throw here and is reported through the catch.
            if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObject = new JSONObject(response);

                String statusTxt = "";
                String decrypted = "";

                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                    statusTxt = jsonObject.getString("status");
                    final String encrypted = jsonObject.getString("data");
                    decrypted = encrypted;

                    c_2.c().l(new SwappedPair(statusTxt, decrypted));
                } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                    c_2.c().l(new SwappedPair(AppConstants.ERROR, null));

                }
                else {
                    // Any other reply posts a pair with both values null.
                    c_2.c().l(new SwappedPair(null, null));
                }


            } else {
                c_2.c().l(new SwappedPair(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            // Failures post a NameOnly event rather than a SwappedPair, so listeners must handle
            // both types.
            c_2.c().l(new NameOnly(null));
        }


    }


    @Override
    protected RetryConstraint s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
