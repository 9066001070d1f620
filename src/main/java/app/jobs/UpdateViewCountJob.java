/*
 * Reports a view of one classified to the server with an encrypted POST and ignores the reply.
 * Jobs are deduplicated per classified id through a static map from each id to the runId of its
 * newest job, so only that job sends a request for the id. No event is posted on any path, and
 * failures are only printed.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class UpdateViewCountJob extends BaseJob {

    private static final String TAG = "UpdateViewCountJob";
    private static final AtomicInteger runCounter = new AtomicInteger(0);
    private final int runId = runCounter.incrementAndGet();
    /**
     * Example: ids "5" built with runs 3 and 4 and id "9" with run 5 leave "5"→4 and "9"→5, so
     * runs 4 and 5 send and run 3 returns.
     */
    private static final ConcurrentHashMap<String, Integer> latestRunIds = new ConcurrentHashMap<>();

    private final String classifiedId;
    private int retryCount;

    public UpdateViewCountJob(String classifiedId) {
        this.classifiedId = classifiedId;
        // ConcurrentHashMap rejects null keys, so a null classifiedId makes the constructor throw.
        latestRunIds.put(classifiedId, runId);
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
        Integer latestRunId = latestRunIds.get(classifiedId);
        // A missing entry lets the job run; otherwise a newer job for the same id takes
        // precedence.
        if (latestRunId != null && runId != latestRunId) return;

        retryCount++;

        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();


            String url = AppConstants.BASE_URL + AppConstants.POST_CLASSIFIED_UPDATE_VIEW_COUNT;

            // Fills the {id} placeholder in the endpoint path with the classified id.
            url = url.replace("{id}", classifiedId);

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            SharedPreferences paymasterPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


            JSONObject object = new JSONObject();

            object.put("id", classifiedId);

            Request httpRequest = null;
            RequestBody requestBody;

            // The payload {"id": classifiedId} is encrypted and sent as text/plain.
            requestBody = RequestBody.create(mediaType, CryptoUtils.encrypt(object.toString()));


            httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, paymasterPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(url)
                    .build();

            String resp = httpClient.newCall(httpRequest).execute().body().string();

            if (resp != null) {

                if (!resp.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                }
            }

        } catch (SocketTimeoutException e) {

            // Timeouts and other failures are printed and swallowed, so onRun returns normally and
            // the queue sees no failure.
            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();

        }
    }
}
