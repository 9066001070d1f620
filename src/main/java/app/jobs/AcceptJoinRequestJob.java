package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TokenPair;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * Sends an encrypted accept request for a join request id and posts the result as a TokenPair.
 */
public class AcceptJoinRequestJob extends BaseJob {

    private static final String TAG = "n5";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Only the newest instance of this job proceeds past the sequence check.
     */
    private final int sequence = AcceptJoinRequestJob.instanceCounter.incrementAndGet();

    private int attemptCount;
    private final String requestId;

    public AcceptJoinRequestJob(String requestId) {
        super();
        this.requestId = requestId;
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
        if (sequence != AcceptJoinRequestJob.instanceCounter.get()) return;
        this.attemptCount ++;

        try {

            // Longer 120-second timeouts than the read-only jobs, which use 60.
            a0_2 httpClient = new a0_2.a_2()
                    .d(120L, TimeUnit.SECONDS)
                    .O(120L, TimeUnit.SECONDS)
                    .I(120L, TimeUnit.SECONDS)
                    .c();
            SharedPreferences preferences = this.b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceToken = preferences.getString(AppConstants.DEVICE_ID, "");

            final y_2 TEXT = y_2.g("text/plain; charset=utf-8");

            final String url = AppConstants.BASE_URL + AppConstants.POST_ACCEPT_JOIN_REQUEST;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestId", requestId);

            // The JSON body is encrypted and sent as plain text; the response is decrypted the
            // same way.
            d0_2 requestBody = d0_2.d(TEXT, CryptoUtils.encrypt(jsonObject.toString()));

            final c0_2 httpRequest = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(requestBody)
                    .s(url).b();

            String response = httpClient.b(httpRequest).i().a().E();

            response = CryptoUtils.decrypt(response);

            if (response != null) {

                // Unlike the read jobs, a temporarily-unavailable reply is posted as a plain
                // ERROR.
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject jsonObject1 = new JSONObject(response);


                        if (jsonObject1.has("status") && jsonObject1.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            c_2.c().l(new TokenPair(AppConstants.SUCCESS, null));

                        }
                        else if (jsonObject1.has("data") && !jsonObject1.isNull("data")) {

                            c_2.c().l(new TokenPair(AppConstants.ERROR, jsonObject1.getString("data")));

                        }
                        else {

                            c_2.c().l(new TokenPair(AppConstants.ERROR, null));

                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                        c_2.c().l(new TokenPair(AppConstants.ERROR, null));

                    }


                }
                else {

                    c_2.c().l(new TokenPair(AppConstants.ERROR, null));

                }
            }
            else {
                c_2.c().l(new TokenPair(AppConstants.ERROR, null));
            }

        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            c_2.c().l(new TokenPair(AppConstants.ERROR, null));
        }
        catch (Exception e) {
            e.printStackTrace();
            c_2.c().l(new TokenPair(AppConstants.ERROR, null));
        }

    }

    /**
     * Returning null leaves retry handling to the job queue's default.
     */
    @Override
    protected RetryConstraint s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }


}
