/*
 * Runs as a persisted, network-requiring job at priority 1 and reads the reply as plain JSON
 * without decryption. A class-wide counter lets only the most recently constructed instance send
 * the request. A successful reply's "data" object goes through HospitalListAdapter.parse and is
 * attached to the event. Any other status string from the server is forwarded unchanged as the
 * event's status rather than replaced by ERROR, so listeners see the server's own failure value.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import app.model.KeyedValue;
import app.model.HospitalListAdapter;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

/**
 * Background job that fetches a single in-app loan by id and posts a KeyedValue event with the
 * parsed HospitalListAdapter.
 */
public class InAppLoanJob extends Job {

    private static final String TAG = "InAppLoanJob";

    /**
     * Counter shared by all instances; each constructor takes the next value as its jobId.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId;

    /**
     * Assigned inside onRun, where the application context is read, and used only within that
     * method.
     */
    private SharedPreferences prefs;

    private final int loanId;


    public InAppLoanJob(int loan_id) {
        super(new Params(1).requireNetwork().persist());
        jobId = instanceCounter.incrementAndGet();

        loanId = loan_id;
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

            // loanId is an int, so the query needs no encoding; 42 gives "?loanId=42".
            String urlParams = "?loanId=" + loanId;
            String url = BASE_URL + GET_IN_APP_LOAN_FOR_ID + urlParams;

            prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            // execute() blocks until the reply or a 60-second timeout, and the whole body is read
            // as a string.
            String jsonResult = client.newCall(request).execute().body().string();
            if (jsonResult != null) {
                // Checked before parsing, so an outage reply that is not JSON still yields
                // TEMPORARILY_UNAVAILABLE.
                if (jsonResult.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new KeyedValue(TEMPORARILY_UNAVAILABLE, null));
                    return;
                }

                try {
                    JSONObject responseObj = new JSONObject(jsonResult);
                    if (responseObj.has("status")) {
                        String status = responseObj.getString("status");
                        if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                            HospitalListAdapter loanApplication;
                            // getJSONObject throws if "data" is missing or not an object, and the
                            // catch below turns that into ERROR.
                            JSONObject dataObject = responseObj.getJSONObject("data");
                            loanApplication = new HospitalListAdapter().parse(dataObject);

                            EventBus.getDefault().post(new KeyedValue(status, loanApplication));
                        }
                        else {
                            // Forwards the server's own status, so {"status":"failed"} posts a
                            // KeyedValue with "failed" and null.
                            EventBus.getDefault().post(new KeyedValue(status, null));
                        }
                    }
                    else {
                        // A reply without a "status" key is treated as ERROR.
                        EventBus.getDefault().post(new KeyedValue(ERROR, null));
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new KeyedValue(ERROR, null));
                }
            }
            else {
                EventBus.getDefault().post(new KeyedValue(ERROR, null));
            }
        }
        catch (Exception e) {
            // Covers request building and network failures, posting ERROR without printing the
            // stack trace.
            EventBus.getDefault().post(new KeyedValue(ERROR, null));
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
