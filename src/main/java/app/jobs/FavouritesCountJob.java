/*
 * Requests the total number of favourites with a GET and decrypts the reply with CryptoUtils
 * before parsing it. A class-wide counter and per-instance sequence let only the most recently
 * created instance in the process send. A success reply has its status and data fields read. An
 * invalid-token reply refreshes the token through BaseJob and re-runs once. Other failures are
 * only printed.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FavouritesCountJob extends BaseJob {
    private static final String TAG = "FavouritesCountJob";

    /**
     * Counts onRun entries past the staleness check. The recursive retry raises it to 2, which
     * stops a second refresh.
     */
    private int retryCount;

    private final int sequence;

    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    public FavouritesCountJob(){
        // Numbering starts at 1, so a zero counter in onRun means nothing was built in this
        // process.
        this.sequence = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {
        //Do nothing
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        //Do nothing
    }

    @Override
    public void onRun() throws Throwable {
        if(instanceCounter.get()!=0 && sequence!=instanceCounter.get()) return;

        retryCount++;

        try {

            TimeUnit to = TimeUnit.SECONDS;
            OkHttpClient mClient = new OkHttpClient.Builder()
                    .connectTimeout(60, to)
                    .writeTimeout(60, to)
                    .readTimeout(60, to)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = AppConstants.BASE_URL + AppConstants.GET_ALL_FAVOURITES_COUNT;

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String responseJSONString = CryptoUtils.decrypt(mClient.newCall(request).execute().body().string());


            // Null replies and replies containing the TEMPORARILY_UNAVAILABLE marker skip parsing
            // entirely.
            if (responseJSONString != null && !responseJSONString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                try {
                    JSONObject jsonObject = new JSONObject(responseJSONString);
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String status = jsonObject.getString("status");
                        // getInt throws when data is absent or not numeric, which ends in the
                        // inner catch.
                        int totalFavouritesData = jsonObject.getInt("data");
                    } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // The refresh is attempted only on the first pass (retryCount 1). A failed
                        // refresh, or a second invalid-token reply, falls through without another
                        // call.
                        if (retryCount<2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                onRun();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Network errors, timeouts and a null body end here and are only printed.
            e.printStackTrace();
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
