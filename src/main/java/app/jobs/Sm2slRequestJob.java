/*
 * Fetches one request record by id with an authenticated GET, decrypts the reply with CryptoUtils,
 * and posts a JsonEntryD holding the status and the data object on success, or an error code with
 * null data otherwise. An invalid-token reply triggers one refresh through refreshAuthToken and a
 * recursive onRun, limited by retryCount. Only the most recently constructed job of this class
 * runs.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonEntryD;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class Sm2slRequestJob extends BaseJob {
    private static final String TAG = "Sm2slRequestJob";
    private static final AtomicInteger runCounter = new AtomicInteger(0);
    private final int runId = runCounter.incrementAndGet();

    private final String requestId;

    /**
     * Counts onRun calls so the rerun after a refresh cannot refresh again.
     */
    private int retryCount;


    public Sm2slRequestJob(String id) {
        this.requestId = id;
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
        // Older instances return here without posting, leaving the newest job to report.
        if (runCounter.get() != 0 && runId != runCounter.get()) return;

        retryCount++;

        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // The id is appended without URL encoding, so it must already be a valid query value.
            String url = AppConstants.BASE_URL + AppConstants.GET_SM2SL_REQUEST + "?id=" + requestId;

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");


            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();


            String resp = httpClient.newCall(httpRequest).execute().body().string();

            resp = CryptoUtils.decrypt(resp);

            // Checked on the decrypted plaintext; a reply containing the unavailable marker is
            // never parsed as JSON.
            if (!resp.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){

                JSONObject jsonObject = new JSONObject(resp);

                if (jsonObject.has("status") &&
                        jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS))
                {
                    String status = jsonObject.getString("status");

                    JSONObject data = jsonObject.getJSONObject("data");

                    // Passes the raw data object, so subscribers read its fields directly.
                    EventBus.getDefault().post(new JsonEntryD(status, data));

                } else if (jsonObject.has("error") &&
                        jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                    // First pass retryCount 1 allows a refresh; on the rerun it is 2, and a
                    // repeated token error posts ERROR.
                    if (retryCount < 2) {

                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult == null ||
                                !refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                            EventBus.getDefault().post(new JsonEntryD(AppConstants.INVALID_TOKEN, null));

                        } else {

                            onRun();
                        }

                    } else {

                        EventBus.getDefault().post(new JsonEntryD(AppConstants.ERROR, null));

                    }

                } else {

                    EventBus.getDefault().post(new JsonEntryD(AppConstants.ERROR, null));
                }


            } else {

                EventBus.getDefault().post(new JsonEntryD(AppConstants.TEMPORARILY_UNAVAILABLE, null));

            }

        } catch (Exception ex) {

            ex.printStackTrace();

            // This single catch covers network, decryption and JSON failures alike, each reported
            // as ERROR.
            EventBus.getDefault().post(new JsonEntryD(AppConstants.ERROR, null));

        }
    }
}
