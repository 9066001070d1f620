package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Sends an encrypted view-count update for one classified; no event is posted on any outcome.
 */
public class UpdateViewCountJob extends BaseJob {

    private static final String TAG = "g6";
    private static final AtomicInteger runCounter = new AtomicInteger(0);
    private final int runId = runCounter.incrementAndGet();

    private final String classifiedId;
    private int retryCount;

    public UpdateViewCountJob(String classifiedId) {
        this.classifiedId = classifiedId;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int currentRun, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.q_2 s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void n() throws Throwable {
        // A superseded instance skips the update entirely.
        if (runId != runCounter.get()) return;

        // This counter is incremented but never read, because this job has no refresh-and-retry
        // path.
        retryCount++;

        try {
            a0_2 httpClient = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();


            String url = AppConstants.BASE_URL + AppConstants.POST_CLASSIFIED_UPDATE_VIEW_COUNT;

            // The same id is sent twice, in the {id} path placeholder and in the encrypted body.
            url = url.replace("{id}", classifiedId);

            y_2 mediaType = y_2.g("text/plain; charset=utf-8");

            SharedPreferences paymasterPrefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


            JSONObject object = new JSONObject();

            object.put("id", classifiedId);

            c0_2 httpRequest = null;
            d0_2 requestBody;

            requestBody = d0_2.d(mediaType, CryptoUtils.encrypt(object.toString()));


            httpRequest = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, paymasterPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(requestBody)
                    .s(url)
                    .b();

            // The response text is read only for the marker check, and both branches ignore it.
            String resp = httpClient.b(httpRequest).i().a().E();

            if (resp != null) {

                if (!resp.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                }
            }

        } catch (SocketTimeoutException e) {

            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();

        }
    }
}
