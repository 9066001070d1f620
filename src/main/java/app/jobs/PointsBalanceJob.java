/*
 * Fetches the money-transfer points balance with a GET and publishes it as a sticky NamedValue2
 * pairing a status with a double. Posting sticky keeps the latest result on the EventBus, so a
 * subscriber that registers later still receives it. A class-wide counter lets only the newest
 * instance in the process make the request. The reply is parsed as plain JSON without CryptoUtils.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedValue2;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PointsBalanceJob extends BaseJob {
    private static final String TAG = "PointsBalanceJob";

    private int retryCount;

    private final int sequence;

    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    public PointsBalanceJob(){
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
        // A stale instance returns here, so the sticky value left by an earlier run stays in place
        // until the newest job posts.
        if(instanceCounter.get()!=0 && sequence!=instanceCounter.get()) return;

        retryCount++;

        try {

            TimeUnit to = TimeUnit.SECONDS;
            // Timeouts are shorter than in the sibling jobs: ten seconds to connect and write,
            // fifteen to read.
            OkHttpClient mClient = new OkHttpClient.Builder()
                    .connectTimeout(10, to)
                    .writeTimeout(10, to)
                    .readTimeout(15, to)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.GET_MONEY_TRANSFER_POINTS_BALANCE;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String responseJSONString = mClient.newCall(request).execute().body().string();

            if (!responseJSONString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject jsonObject = new JSONObject(responseJSONString);
                // Any reply with a status key takes this branch, even one that also has an error
                // key. The invalid-token branch is reached only when status is absent.
                if (jsonObject.has("status")) {
                    String status = jsonObject.getString("status");

                    double data;

                    // A missing data key falls back to 0.00, so a success reply without data
                    // reports a zero balance.
                    if(jsonObject.has("data") && jsonObject.get("data")!=null){
                        data = jsonObject.getDouble("data");
                    } else {
                        data = 0.00;
                    }

                    if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().postSticky(new NamedValue2(status, data));
                    } else {
                        // A non-success status is replaced by ERROR, but the parsed balance is
                        // still passed along.
                        EventBus.getDefault().postSticky(new NamedValue2(AppConstants.ERROR, data));
                    }
                } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // Trace: the first pass has retryCount 1, so the token is refreshed and onRun
                    // re-enters with 2. A repeated invalid-token reply posts ERROR.
                    if (retryCount<2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            onRun();
                        } else {
                            EventBus.getDefault().postSticky(new NamedValue2(AppConstants.INVALID_TOKEN, 0.00));
                        }
                    } else {
                        EventBus.getDefault().postSticky(new NamedValue2(AppConstants.ERROR, 0.00));
                    }
                } else {
                    // With neither a status nor an error key, a null status with 0.00 is posted,
                    // the same as the outer catch.
                    EventBus.getDefault().postSticky(new NamedValue2(null, 0.00));
                }
            } else {
                EventBus.getDefault().postSticky(new NamedValue2(AppConstants.TEMPORARILY_UNAVAILABLE, 0.00));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().postSticky(new NamedValue2(null, 0.00));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
