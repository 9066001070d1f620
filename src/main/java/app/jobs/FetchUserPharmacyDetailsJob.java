/*
 * Fetches the user's pharmacy details with an authenticated GET and posts the reply's "data"
 * object on the default EventBus as a JsonPayload. It extends the queue's Job class directly, with
 * priority 1, a network requirement and persistence. It neither decrypts the body nor refreshes
 * the token. Failure events carry an empty JSONObject instead of null. A static serial counter
 * restricts the work to the newest instance.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import org.greenrobot.eventbus.EventBus;
import app.events.JsonPayload;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Latest-wins pharmacy details job.
 */
public class FetchUserPharmacyDetailsJob extends Job {

    private static final String TAG = "FetchUserPharmacyDetailsJob";

    /**
     * Bumped in each constructor; onRun compares against it so only the newest instance sends a
     * request.
     */
    private static final AtomicInteger serialCounter = new AtomicInteger(0);

    private final int jobSerial;
    /**
     * Reassigned from the application context on every run before the request is built.
     */
    private SharedPreferences prefs;

    public FetchUserPharmacyDetailsJob() {

        // Priority 1; the queue holds the job until a network connection is available and stores
        // it persistently.
        super(new Params(1).requireNetwork().persist());
        this.jobSerial = serialCounter.incrementAndGet();
    }

    @Override
    public void onAdded() { }

    @Override
    public void onRun() throws Throwable {
        // Older instances return without posting. After three constructions the counter reads 3,
        // so only the job with serial 3 proceeds.
        if (serialCounter.get() != 0 && jobSerial != serialCounter.get()) return;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.GET_USER_PHARMACY_DETAILS;

            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            // Blocking call with 60-second timeouts; exceptions reach the outer catch and become
            // ERROR.
            String data = client.newCall(request).execute().body().string();

            if (data == null) {
                EventBus.getDefault().post(new JsonPayload(AppConstants.ERROR, new JSONObject()));
            }
            else {
                // Checked on the raw body before parsing, so replies that are not JSON but carry
                // the marker are still recognised.
                if (data.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new JsonPayload(AppConstants.TEMPORARILY_UNAVAILABLE, new JSONObject()));
                }
                else {
                    try {
                        JSONObject jsonObjectData = new JSONObject(data);
                        if (jsonObjectData.has("status")) {
                            String status = jsonObjectData.getString("status");
                            // Any other status value is forwarded unchanged with an empty object;
                            // no token refresh is attempted.
                            if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                JSONObject jsonDataObject = jsonObjectData.getJSONObject("data");
                                EventBus.getDefault().post(new JsonPayload(status, jsonDataObject));
                            }
                            else {
                                EventBus.getDefault().post(new JsonPayload(status, new JSONObject()));
                            }
                        }
                        else {
                            // A reply without a "status" field is treated as ERROR, even if it has
                            // an "error" field.
                            EventBus.getDefault().post(new JsonPayload(AppConstants.ERROR, new JSONObject()));
                        }
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                        EventBus.getDefault().post(new JsonPayload(AppConstants.ERROR, new JSONObject()));
                    }
                }
            }
        } catch (Exception ex) {
            EventBus.getDefault().post(new JsonPayload(AppConstants.ERROR, new JSONObject()));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Consulted only if onRun throws, which its catch blocks limit to throwables that are not
        // Exceptions.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }
}
