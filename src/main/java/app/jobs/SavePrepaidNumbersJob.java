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

import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * Saves a prepaid number with its package and name and posts an IndexedName event with the status
 * and the integer data from the reply.
 */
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

        // Only the most recently created job of this kind does any work
        if(jobId != jobIdCounter.get()) {
            return;
        }

        try{

            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            String url = AppConstants.BASE_URL + AppConstants.SAVE_PREPAID_NUMBERS;
            y_2 JSON_TYPE = y_2.g("application/json; charset=utf-8");
            JSONObject body = new JSONObject();
            // String.valueOf turns a null field into the text "null" rather than omitting the key.
            body.put("packageId", String.valueOf(packageId));
            body.put("name", String.valueOf(name));
            body.put("mobileNumber", String.valueOf(mobileNumber));
            String json = body.toString();

            d0_2 requestBody = d0_2.d(JSON_TYPE, json);

            Log.d(TAG, "SAVE_PREPAID_NUMBERS url: "+url);
            Log.d(TAG, "SAVE_PREPAID_NUMBERS json: "+json);

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            c0_2 httpRequest = new c0_2.a_2()
                    .a(
                            AppConstants.AUTHORIZATION,
                            sharedPref.getString(AppConstants.ACCESS_TOKEN, "")
                    )
                    .j(requestBody).s(url).b();

            String result = client.b(httpRequest).i().a().E();

            Log.d(TAG, "SAVE_PREPAID_NUMBERS result: "+result);

            JSONObject jsonObject = new JSONObject(result);
            // Read before the has check below, so a reply without "status" throws and reaches the
            // catch, which posts error with 0.
            String status = jsonObject.getString("status");
            // Defaults to 0 when data is missing or JSON null; a non-numeric value throws and is
            // reported as error.
            int data = 0;
            if(jsonObject.has("data") && !jsonObject.isNull("data")) {
                data = jsonObject.getInt("data");
            }

            if(jsonObject.has("status")) {

                if(status != null
                        && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                    c_2.c().l(new IndexedName(status, data));

                } else {
                    c_2.c().l(new IndexedName(AppConstants.ERROR, data));
                }
            }else {
                c_2.c().l(new IndexedName(AppConstants.ERROR, data));
            }


        }catch(Exception e){
            e.printStackTrace();
            c_2.c().l(new IndexedName(AppConstants.ERROR, 0));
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
