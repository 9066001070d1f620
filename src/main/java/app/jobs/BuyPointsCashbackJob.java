/*
 * Fetches cashback data for a points amount, saves the returned array in shared preferences under
 * BUY_POINTS_CASHBACK_ARRAY, and reports the outcome as a NamedSource event. The job is queued at
 * priority 1, needs network and is persisted. A class-wide counter lets only the most recently
 * constructed instance send the request. The reply is read as plain JSON without decryption. A
 * success event carries no data, so listeners read the saved preference after it arrives.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import app.events.NamedSource;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

public class BuyPointsCashbackJob extends Job {

    private static final String TAG = "BuyPointsCashbackJob";

    /**
     * Counter shared by all instances; each constructor takes the next value as its jobId.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId;

    /**
     * Appended to the query as it is, with no URL encoding, so "500" gives "?amountInPoints=500".
     */
    private final String amountInPoints;

    public BuyPointsCashbackJob(String pointsAmount) {
        super(new Params(1).requireNetwork().persist());
        jobId = instanceCounter.incrementAndGet();

        amountInPoints = pointsAmount;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type does its work; jobs restored from an
        // earlier process run while none has been created in this one
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // fetch buy points cashback data
            String urlParams = "?amountInPoints="+amountInPoints;
            String url = BASE_URL + GET_BUY_POINTS_CASHBACK + urlParams;
            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            // execute() blocks until the reply or a 60-second timeout, and the whole body is read
            // as a string.
            String jsonResult = client.newCall(request).execute().body().string();
            if (jsonResult != null) {
                // Checked before parsing, so an outage reply that is not JSON posts
                // TEMPORARILY_UNAVAILABLE and nothing is saved.
                if (jsonResult.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new NamedSource(TEMPORARILY_UNAVAILABLE, null));
                    return;
                }

                try {
                    JSONObject responseObj = new JSONObject(jsonResult);
                    // getString throws if "status" is missing, and the inner catch turns that into
                    // ERROR.
                    String status = responseObj.getString("status");
                    if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                        // The array is saved only when "data" is present. If it is not an array,
                        // getJSONArray throws, nothing is saved and ERROR is posted.
                        if (responseObj.has("data")) {
                            editor.putString("BUY_POINTS_CASHBACK_ARRAY", responseObj.getJSONArray("data").toString());
                            // commit() writes synchronously, so the array is stored before the
                            // success event reaches listeners.
                            editor.commit();
                        }
                        // Posts the server's status string as received, which may differ in case
                        // from SUCCESS, for example "success".
                        EventBus.getDefault().post(new NamedSource(status, null));
                    }
                    else {
                        EventBus.getDefault().post(new NamedSource(ERROR, null));
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new NamedSource(ERROR, null));
                }
            }
            else {
                EventBus.getDefault().post(new NamedSource(ERROR, null));
            }
        }
        catch (Exception e) {
            // Covers request building and network failures, posting ERROR without printing the
            // stack trace.
            EventBus.getDefault().post(new NamedSource(ERROR, null));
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
