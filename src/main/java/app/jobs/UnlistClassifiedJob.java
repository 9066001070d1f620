package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TextPairA;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Job that unlists one classified by id through an encrypted POST and publishes the outcome as a
 * TextPairA.
 */
public class UnlistClassifiedJob extends BaseJob {
    private static final String TAG = "h6";
    private int retryCount;
    private final long classifiedId;
    private final int instanceId;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public UnlistClassifiedJob(long classifiedId) {
        this.instanceId = instanceCounter.incrementAndGet();
        this.classifiedId = classifiedId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (this.instanceId != instanceCounter.get()) return;
        retryCount++;

        try {
            // Timeouts are 120 seconds, twice those of the search and notification jobs.
            wg.a0_2 httpClient = new wg.a0_2.a_2().d(120L, TimeUnit.SECONDS).O(120L, TimeUnit.SECONDS).I(120L, TimeUnit.SECONDS).c();
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            wg.y_2 mediaType = wg.y_2.g("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.GET_CLASSIFIEDS_UNLIST;
            // The endpoint holds an {id} placeholder that is replaced with the classified id.
            url = url.replace("{id}", classifiedId + "");

            // The request body is an encrypted empty JSON object
            wg.d0_2 body = wg.d0_2.d(mediaType, CryptoUtils.encrypt(new JSONObject().toString()));

            wg.c0_2 request = new wg.c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, sharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(body).s(url).b();

            String result = httpClient.b(request).i().a().E();

            // The whole reply body is decrypted before any check, so the unavailable marker is
            // looked for in the decrypted text.
            result = CryptoUtils.decrypt(result);

            if (result == null || result.equalsIgnoreCase("")) {
                th.c_2.c().l(new TextPairA(AppConstants.ERROR, null));
            } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                // Unlike the search job, an unavailable reply is reported as plain ERROR here.
                th.c_2.c().l(new TextPairA(AppConstants.ERROR, null));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("status") && (jsonObject.getString("status")).equalsIgnoreCase(AppConstants.SUCCESS)) {
                        th.c_2.c().l(new TextPairA(AppConstants.SUCCESS, ""));
                    } else if (jsonObject.has("data") && (!jsonObject.isNull("data"))) {
                        th.c_2.c().l(new TextPairA(AppConstants.FAILED, jsonObject.getString("data")));

                    } else {
                        th.c_2.c().l(new TextPairA(AppConstants.FAILED, null));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    th.c_2.c().l(new TextPairA(AppConstants.ERROR, null));
                }
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A timeout publishes its own status string so the caller can tell it apart from other
            // errors.
            th.c_2.c().l(new TextPairA("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            th.c_2.c().l(new TextPairA(AppConstants.ERROR, null));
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
