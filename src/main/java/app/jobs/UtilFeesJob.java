/*
 * Downloads the utility fee table, caches it in shared preferences, then posts a TypedRef on the
 * default EventBus that carries only the status. It extends the job-queue Job directly with its
 * own parameters. Unlike the jobs that use CryptoUtils, it reads the reply as plain text.
 * Subscribers read the table from the "UTIL_FEE_ARRAY" preference, not from the event. Only the
 * newest instance created so far makes the request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.greenrobot.eventbus.EventBus;
import app.events.TypedRef;
import app.config.AppConstants;

public class UtilFeesJob  extends Job {

    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    private static final String TAG = UtilFeesJob.class.getSimpleName();

    public UtilFeesJob() {
        // Priority 1; the job waits for a network and is persisted by the job queue.
        super(new Params(1).requireNetwork().persist());
    }

    @Override
    public void onAdded() {

    }



    @Override protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
                                                               int maxRunCount) {
        return null;
    }



    @Override public void onRun() throws Throwable {
        // Only the most recently created instance does the work
        if (jobCounter.get() != 0 && jobId != jobCounter.get()) {
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            String url = AppConstants.BASE_URL + AppConstants.GET_UTIL_FEES;
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String result = client.newCall(request).execute().body().string();
            Log.d(TAG, "GET_UTIL_FEES result: " + result);
            if (result == null) {
                EventBus.getDefault().post(new TypedRef(AppConstants.ERROR, null));
                return;
            }

            if(result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TypedRef(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                return;
            }

            try {
                JSONObject object = new JSONObject(result);
                // getString throws when "status" is absent, and the catch below turns that into
                // ERROR.
                String status = object.getString("status");

                if(status == null || !status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                    EventBus.getDefault().post(new TypedRef(AppConstants.ERROR, null));
                    return;
                }

                // A success reply without "data" still posts its status but leaves any previously
                // cached table in place.
                if(object.has("data")){
                    JSONArray array = object.getJSONArray("data");
                    Log.d(TAG, "GET_UTIL_FEES result1: " + array.length());
                    edit.putString("UTIL_FEE_ARRAY",array.toString());
                    // commit writes synchronously, so the table is stored before the event below
                    // goes out. A subscriber that reads the preference on that event sees the new
                    // value.
                    edit.commit();
                }

                // The event carries the server's status text unchanged and no payload.
                EventBus.getDefault().post(new TypedRef(status, null));

            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new TypedRef(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new TypedRef(AppConstants.ERROR, null));
        }
    }
}
