/*
 * Fetches the server's message text for a response code, language and error id, and delivers the
 * outcome as a LabelledCode posted on the default EventBus. onRun sends one GET request with the
 * stored access token. A success reply posts the status with the "data" string. Any other status
 * is posted as it stands, with an empty message. Unavailable, unparsable or failed requests post a
 * status constant with an empty message. No token refresh is attempted.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import app.events.LabelledCode;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONObject;

public class ErrorMessageJob extends Job {

    private final static String TAG = "ErrorMessageJob";
    /**
     * One counter is kept per class for the whole process. Only the most recently built
     * ErrorMessageJob passes the instanceId check in onRun.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    /**
     * Assigned inside onRun, so it stays null until the job runs.
     */
    private SharedPreferences prefs;

    private final int responseCode;
    private final String language;
    private final long errorId;


    public ErrorMessageJob(int responseCode, String language, long errorId) {
        // The job has priority 1, needs a network connection and is persisted by the job queue.
        super(new Params(1).requireNetwork().persist());
        this.responseCode = responseCode;
        this.language = language;
        this.errorId = errorId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Skip if a newer job of this type has been created since.
        if (instanceId < instanceCounter.get()) return;

        try{

            OkHttpClient httpClient = (new OkHttpClient.Builder())
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // The values are joined without URL encoding. For example, code 500, language "en" and
            // id 7 give "?responseCode=500&language=en&id=7".
            String url = AppConstants.BASE_URL + AppConstants.GET_ERROR_MESSAGE_FOR_ERROR_CODE + "?responseCode="+responseCode+"&language="+language+"&id="+errorId;

            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request request = (new Request.Builder())
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String responseBodyStr = httpClient.newCall(request).execute().body().string();

            if (responseBodyStr != null) {

                // This is a substring test on the raw body before parsing, so any reply text
                // containing the constant short-circuits the run.
                if(responseBodyStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                    EventBus.getDefault().post(new LabelledCode(AppConstants.TEMPORARILY_UNAVAILABLE,""));
                    return;
                }


                try {
                    JSONObject jsonObject = new JSONObject(responseBodyStr);

                    if(jsonObject.has("status")) {

                        String status = jsonObject.getString("status");
                        if(status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                            // Success requires a "data" value. Without it getString throws, and
                            // the catch below posts ERROR.
                            String data = jsonObject.getString("data");

                            LabelledCode v = new LabelledCode(status, data);
                            EventBus.getDefault().post(v);
                        } else{
                            // A non-success status is forwarded unchanged, so subscribers can
                            // receive server status strings beyond the app's constants.
                            EventBus.getDefault().post(new LabelledCode(status, ""));
                        }
                    }else{
                        // A reply that has no status field at all is reported as ERROR.
                        EventBus.getDefault().post(new LabelledCode(AppConstants.ERROR, ""));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new LabelledCode(AppConstants.ERROR, ""));
                }
            } else {
                EventBus.getDefault().post(new LabelledCode(AppConstants.ERROR, ""));
            }
            
        }catch (Exception e){
            // Failures in building the client or request, or in the network call, are turned into
            // an ERROR event instead of being thrown.
            EventBus.getDefault().post(new LabelledCode(AppConstants.ERROR,""));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
