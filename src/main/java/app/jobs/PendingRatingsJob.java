/*
 * Fetches a list from the server with an authorized GET and posts it on the EventBus as a
 * SlotGroup, which pairs a status with a list of Announcement objects or with null. It extends Job
 * directly, at priority 1, needing network and persisted. It uses the shared ticket counter so
 * only the newest instance fetches. On success, each item of the reply's data array is converted
 * in turn. Every other outcome posts either ERROR or the server's status with a null list; this
 * includes cancellation and a throwable seen by the retry hook.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.SlotGroup;
import app.model.Announcement;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PendingRatingsJob extends Job {

    private static final String TAG = "PendingRatingsJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int ticket;

    public PendingRatingsJob() {
        super(new Params(1).requireNetwork().persist());
        ticket = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Cancellation is reported as ERROR with a null list, so a subscriber hears of it like any
        // other failure.
        EventBus.getDefault().post(new SlotGroup(AppConstants.ERROR, null));
    }

    @Override
    public void onRun() throws Throwable {

        // A newer instance was created after this one, so this run is stale and exits without
        // posting anything. With three jobs built, only ticket 3 runs. A job restored after a
        // restart, before any new one is built, finds the counter at 0 and runs.
        if (instanceCounter.get() != 0 && ticket != instanceCounter.get())
            return;

        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();


            String url = AppConstants.BASE_URL + AppConstants.GET_PENDING_TRANSACTION_RATINGS;
            Log.d(TAG, "GET_PENDING_TRANSACTION_RATINGS url: " + url + "" + "");
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // A GET carries no body, so nothing is encrypted on the way out; only the reply is
            // decrypted.
            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String encryptedResult = httpClient.newCall(httpRequest)
                    .execute()
                    .body()
                    .string();
            String result = CryptoUtils.decrypt(encryptedResult);
            // Logs whether decryption produced text, not the text itself.
            Log.d(TAG, "GET_PENDING_TRANSACTION_RATINGS result received: " + (result != null));
            if (result != null) {
                // Checked on the raw text before parsing; the marker is posted as the status with
                // a null list.
                if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new SlotGroup(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                    return;
                }

                try {

                    final JSONObject object = new JSONObject(result);

                    if (object.has("status")) {

                        final String status = object.getString("status");

                        if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            ArrayList<Announcement> allTransactions = new ArrayList<>();
                            // Each element becomes one Announcement, in order; an empty array
                            // posts the status with an empty list, not null. If any element fails
                            // to convert, the catch posts ERROR and the partial list is dropped.
                            JSONArray jsonArray = object.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject eachJSONObject = jsonArray.getJSONObject(i);
                                Announcement transaction = new Announcement().fromJson(eachJSONObject);
                                allTransactions.add(transaction);
                            }
                            EventBus.getDefault().post(new SlotGroup(status, allTransactions));
                        } else {
                            // A status other than success is passed through with a null list.
                            EventBus.getDefault().post(new SlotGroup(status, null));
                        }

                    } else {
                        EventBus.getDefault().post(new SlotGroup(AppConstants.ERROR, null));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new SlotGroup(AppConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new SlotGroup(AppConstants.ERROR, null));
            }

        } catch (Exception e) {
            // Network errors and timeouts end here as ERROR with a null list.
            EventBus.getDefault().post(new SlotGroup(AppConstants.ERROR, null));
        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Posts ERROR before returning null, so a throwable that escapes onRun is still reported;
        // no retry constraint is given.
        EventBus.getDefault().post(new SlotGroup(AppConstants.ERROR, null));
        return null;
    }
}
