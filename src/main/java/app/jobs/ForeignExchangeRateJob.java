/*
 * Requests exchange rates for one country code with an authenticated GET, decrypts the reply with
 * CryptoUtils, and posts a DetailRecordB carrying either a parsed ExchangeRate with SUCCESS or a
 * null rate with an error code. A token error triggers one refresh through the inherited
 * refreshAuthToken followed by a recursive onRun, bounded by retryCount. Only the most recently
 * constructed instance of this class does any work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.DetailRecordB;
import app.model.ExchangeRate;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ForeignExchangeRateJob extends BaseJob {
    private static final String TAG = "ForeignExchangeRateJob";
    private static final AtomicInteger runCounter = new AtomicInteger(0);
    private final int runId = runCounter.incrementAndGet();


    private final String countryCode;
    /**
     * Counts onRun calls, including the rerun after a refresh, which limits refresh attempts to
     * one per job.
     */
    private int retryCount;

    /**
     * Reloaded on each run to read the access token for the Authorization header.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;


    public ForeignExchangeRateJob(String c_code) {
        this.countryCode = c_code;
    }


    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int currentRun, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Each constructor raises the counter, so only the newest job of this class runs; older
        // ones return without posting.
        if (runCounter.get() != 0 && runId != runCounter.get()) return;

        retryCount++;

        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();


            String  url = AppConstants.BASE_URL + AppConstants.GET_FOREIGN_MT_EXCHANGE_RATES + "?cc=" + countryCode;

            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            prefsEditor = prefs.edit();

            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();


            String resp = httpClient.newCall(httpRequest).execute().body().string();

            // The body is decrypted before the null and unavailable checks, so both apply to the
            // plaintext.
            resp = CryptoUtils.decrypt(resp);

            if (resp != null) {

                if (!resp.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){

                    try {

                        JSONObject jsonObject = new JSONObject(resp);



                        // Any reply with a status key is settled in this branch: a status other
                        // than success posts ERROR, and the invalid-token branch below is reached
                        // only when the status key is absent.
                        if (jsonObject.has("status")) {

                            String status = jsonObject.getString("status");

                            if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                                JSONObject data = jsonObject.getJSONObject("data");

                                // A missing data key makes getJSONObject throw, which the inner
                                // catch reports as ERROR.
                                ExchangeRate exchangeRate = new ExchangeRate().fromJson(data);

                                EventBus.getDefault().post(new DetailRecordB(exchangeRate, AppConstants.SUCCESS));

                            } else {

                                EventBus.getDefault().post(new DetailRecordB(null, AppConstants.ERROR));
                            }

                        } else if (jsonObject.has("error") &&
                                jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // retryCount is 1 on the first pass and 2 on the rerun, so a second
                            // invalid-token reply posts ERROR.
                            if (retryCount < 2) {

                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult == null ||
                                        !refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                                    EventBus.getDefault().post(new DetailRecordB(null, AppConstants.INVALID_TOKEN));

                                } else {

                                    onRun();
                                }

                            } else {

                                EventBus.getDefault().post(new DetailRecordB(null, AppConstants.ERROR));
                            }

                        } else {

                            EventBus.getDefault().post(new DetailRecordB(null, AppConstants.ERROR));
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        EventBus.getDefault().post(new DetailRecordB(null, AppConstants.ERROR));
                    }

                } else {

                    EventBus.getDefault().post(new DetailRecordB(null, AppConstants.TEMPORARILY_UNAVAILABLE));

                }

            } else {

                EventBus.getDefault().post(new DetailRecordB(null, AppConstants.ERROR));

            }

        } catch (Exception ex) {

            // Exceptions outside the parsing block, such as network errors and timeouts, are
            // reported as ERROR.
            EventBus.getDefault().post(new DetailRecordB(null, AppConstants.ERROR));

        }
    }
}
