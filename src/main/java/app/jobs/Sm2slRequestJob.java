package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.JsonEntryD;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.y_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Fetches one request by id, with a decrypted response, and posts a JsonEntryD event with the data
 * object or a failure status.
 */
public class Sm2slRequestJob extends BaseJob {
    private static final String TAG = "g4";
    private static final AtomicInteger runCounter = new AtomicInteger(0);
    private final int runId = runCounter.incrementAndGet();

    private final String requestId;

    private int retryCount;


    public Sm2slRequestJob(String id) {
        this.requestId = id;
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
        // Only the most recently created instance proceeds.
        if (runId != runCounter.get()) return;

        retryCount++;

        try {

            a0_2 httpClient = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            String url = AppConstants.BASE_URL + AppConstants.GET_SM2SL_REQUEST + "?id=" + requestId;

            SharedPreferences prefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            y_2 mediaType = y_2.g("text/plain; charset=utf-8");


            c0_2 httpRequest = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();


            String resp = httpClient.b(httpRequest).i().a().E();

            // There is no null check after decryption; a null result throws on contains and is
            // reported through the catch as ERROR.
            resp = CryptoUtils.decrypt(resp);

            if (!resp.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){

                JSONObject jsonObject = new JSONObject(resp);

                if (jsonObject.has("status") &&
                        jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS))
                {
                    String status = jsonObject.getString("status");

                    JSONObject data = jsonObject.getJSONObject("data");

                    c_2.c().l(new JsonEntryD(status, data));

                } else if (jsonObject.has("error") &&
                        jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                    // A single token refresh is attempted, and a second INVALID_TOKEN reports
                    // ERROR.
                    if (retryCount < 2) {

                        if (refreshAuthToken() == null ||
                                !refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                            c_2.c().l(new JsonEntryD(AppConstants.INVALID_TOKEN, null));

                        } else {

                            n();
                        }

                    } else {

                        c_2.c().l(new JsonEntryD(AppConstants.ERROR, null));

                    }

                } else {

                    c_2.c().l(new JsonEntryD(AppConstants.ERROR, null));
                }


            } else {

                c_2.c().l(new JsonEntryD(AppConstants.TEMPORARILY_UNAVAILABLE, null));

            }

        } catch (Exception ex) {

            ex.printStackTrace();

            c_2.c().l(new JsonEntryD(AppConstants.ERROR, null));

        }
    }
}
