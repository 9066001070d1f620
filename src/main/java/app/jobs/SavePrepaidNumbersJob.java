/*
 * Sends a prepaid number entry (package id, name and mobile number) to the backend as a JSON POST.
 * It reports the outcome on the default EventBus as an IndexedName that carries a status string
 * and an integer read from the reply's "data". The constructor captures the three values. onRun
 * builds the body, attaches the stored access token, runs the call synchronously and maps the
 * reply to one event. Any exception along the way is caught inside onRun and posted as ERROR with
 * 0.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.events.IndexedName;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class SavePrepaidNumbersJob extends BaseJob {

    private static final String TAG = SavePrepaidNumbersJob.class.getSimpleName();
    private static final AtomicInteger jobIdCounter = new AtomicInteger(0);
    private final int jobId = jobIdCounter.incrementAndGet();
    private final String packageId;
    private final String mobileNumber;
    private final String name;

    public SavePrepaidNumbersJob(String packageId, String mobileNumber, String name) {
        super();
        this.packageId = packageId;
        this.name = name;
        this.mobileNumber = mobileNumber;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        try{

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.SAVE_PREPAID_NUMBERS;
            MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
            JSONObject body = new JSONObject();
            // String.valueOf keeps a null field in the body: a null packageId is sent as the text
            // "null", whereas putting a null value would drop the key.
            body.put("packageId", String.valueOf(packageId));
            body.put("name", String.valueOf(name));
            body.put("mobileNumber", String.valueOf(mobileNumber));
            String json = body.toString();

            RequestBody requestBody = RequestBody.create(JSON_TYPE, json);

            Log.d(TAG, "SAVE_PREPAID_NUMBERS url: "+url);
            Log.d(TAG, "SAVE_PREPAID_NUMBERS json: "+json);

            // If no token is stored under ACCESS_TOKEN, the Authorization header is sent with an
            // empty value.
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            Request httpRequest = new Request.Builder()
                    .addHeader(
                            AppConstants.AUTHORIZATION,
                            sharedPref.getString(AppConstants.ACCESS_TOKEN, "")
                    )
                    .post(requestBody).url(url).build();

            // Blocks the job's thread until the reply arrives or a 60-second timeout fires; a
            // timeout throws and ends in the catch below.
            String result = client.newCall(httpRequest).execute().body().string();

            Log.d(TAG, "SAVE_PREPAID_NUMBERS result: "+result);

            JSONObject jsonObject = new JSONObject(result);
            // This runs before the has("status") test, so a reply without "status" throws here and
            // the catch reports it as ERROR with 0.
            String status = jsonObject.getString("status");
            int data = 0;
            // data stays 0 when the key is absent or JSON null; a numeric string such as "7" is
            // coerced to 7, while non-numeric text throws and ends as ERROR.
            if(jsonObject.has("data") && !jsonObject.isNull("data")) {
                data = jsonObject.getInt("data");
            }

            if(jsonObject.has("status")) {

                if(status != null
                        && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // Posts the server's own status text, which can differ in letter case from
                    // AppConstants.SUCCESS because the match above ignores case.
                    EventBus.getDefault().post(new IndexedName(status, data));

                } else {
                    EventBus.getDefault().post(new IndexedName(AppConstants.ERROR, data));
                }
            }else {
                EventBus.getDefault().post(new IndexedName(AppConstants.ERROR, data));
            }


        }catch(Exception e){
            e.printStackTrace();
            EventBus.getDefault().post(new IndexedName(AppConstants.ERROR, 0));
        }


    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception and reports it as an event, so an ordinary failure never
        // reaches this method.
        return null;
    }
}
