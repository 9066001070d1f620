/*
 * Tells the backend whether the user is online by POSTing an empty JSON object to a URL that ends
 * in "true" or "false". It reports the outcome on the default EventBus as a CodedCount whose third
 * value echoes the requested online flag. All jobs of this class share a static counter, and onRun
 * checks it first so that only the newest job makes a request. After that check, each path through
 * onRun, including a caught exception or socket timeout, ends by posting one event.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.CodedCount;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class UpdateOnlineStatusJob extends BaseJob {

    private static final String TAG = UpdateOnlineStatusJob.class.getSimpleName();
    private static final AtomicInteger jobIdCounter = new AtomicInteger(0);
    /**
     * Each construction bumps the counter shared by all instances, so jobs get ids 1, 2, 3 in
     * creation order, and onRun compares this id against the counter.
     */
    private final int jobId = jobIdCounter.incrementAndGet();
    private final int online;
    private int attemptCount;

    public UpdateOnlineStatusJob(int online) {
        super();
        this.online = online;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind does any work
        if(jobIdCounter.get() != 0 && jobId != jobIdCounter.get()) {
            // Example: after jobs 1 and 2 are created, job 1 sees a counter of 2 and returns here
            // without posting anything, so subscribers hear only from job 2.
            return;
        }

        attemptCount++;

        try{

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // Only online == 1 means online; 0 or any other value, such as 2 or -1, sends "false".
            String isOnline = "false";
            if(online == 1)
                isOnline = "true";
            String url = AppConstants.BASE_URL + AppConstants.POST_PHARMACY_UPDATE_ONLINE_STATUS + isOnline;
            MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // The state travels in the URL, so the body is just "{}".
            RequestBody requestBody = RequestBody.create(JSON_TYPE, new JSONObject().toString());


            Request httpRequest = new Request.Builder()
                    .addHeader(
                            AppConstants.AUTHORIZATION,
                            sharedPref.getString(AppConstants.ACCESS_TOKEN, "")
                    )
                    .post(requestBody).url(url).build();

            String result = client.newCall(httpRequest).execute().body().string();

            // A null result and a reply containing the TEMPORARILY_UNAVAILABLE text are both
            // reported as ERROR without parsing the JSON.
            if (result == null) {
                EventBus.getDefault().post(new CodedCount(AppConstants.ERROR, "", online));
                return;
            } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new CodedCount(AppConstants.ERROR, "", online));
                return;
            }

            try{

                JSONObject resultObj = new JSONObject(result);

                String status, data;

                if(resultObj.has("status")) {
                    status = resultObj.getString("status");

                    // Success and error statuses are passed on in the server's own spelling;
                    // AppConstants values are used only for the fallback events.
                    if(status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new CodedCount(status, "", online));
                    } else if(status.equalsIgnoreCase(AppConstants.ERROR)){
                        if(resultObj.has("data")) {
                            // With an error status, the reply's "data" text becomes the second
                            // value. For example, data "Token expired" is posted alongside that
                            // status; without "data", the detail is empty.
                            data = resultObj.getString("data");
                            EventBus.getDefault().post(new CodedCount(status, data, online));
                        }else {
                            EventBus.getDefault().post(new CodedCount(AppConstants.ERROR, "", online));
                        }
                    }else {
                        EventBus.getDefault().post(new CodedCount(AppConstants.ERROR, "", online));
                    }

                }else {
                    // Without a "status" key getString throws and the error event is posted below
                    if(resultObj.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) {
                        EventBus.getDefault().post(new CodedCount(AppConstants.FAILURE, "", online));
                    }else {
                        EventBus.getDefault().post(new CodedCount(AppConstants.ERROR, "", online));
                    }
                }

            }catch(Exception e){
                e.printStackTrace();
                EventBus.getDefault().post(new CodedCount(AppConstants.ERROR, "", online));
            }

        } catch(SocketTimeoutException ste) {
            // This catch must stay above the general Exception catch, which would otherwise make
            // it unreachable and fail compilation. Its literal timeout code lets subscribers tell
            // a timeout apart from ERROR.
            ste.printStackTrace();
            EventBus.getDefault().post(new CodedCount("mcash_account_validation_timeout", "", online));
        } catch(Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CodedCount(AppConstants.ERROR, "", online));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself and posts an event, so an ordinary failure never
        // reaches this method.
        return null;
    }
}
