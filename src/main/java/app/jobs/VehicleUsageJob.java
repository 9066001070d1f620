/*
 * Fetches vehicle usage entries for a vehicle type id as plain JSON. From each "data" element it
 * keeps the nested insuranceVehicleUsage object, turns it into a DescriptionEntry, and posts the
 * list in a RecordSet event. The newest-instance check compares jobId with the class-wide counter
 * directly, with no exception for a counter of 0 as the other jobs have. An INVALID_TOKEN error
 * triggers the inherited refreshAuthToken and, on success, one recursive onRun on the same
 * instance, limited by attemptCount. Caught failures are posted as ERROR, INVALID_TOKEN or
 * TEMPORARILY_UNAVAILABLE events.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.events.AuthRefreshCompletedEvent;
import app.model.DescriptionEntry;
import app.events.RecordSet;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import static app.config.AppConstants.*;

public class VehicleUsageJob extends BaseJob {

    private static final String TAG = "VehicleUsageJob";

    /**
     * Counter shared by all instances; each constructor takes the next value as its jobId.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId;

    private final int categoryId;

    /**
     * Counts onRun calls on this instance, including the rerun after a token refresh; the limit of
     * 2 allows one refresh.
     */
    private int attemptCount;


    public VehicleUsageJob(int vehicleTypeId) {
        jobId = instanceCounter.incrementAndGet();
        categoryId = vehicleTypeId;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type does its work
        if (jobId != instanceCounter.get()) {
            return;
        }

        attemptCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // fetch vehicle usage
            String urlParams = "?categoryId="+categoryId;
            String url = BASE_URL + GET_VEHICLE_USAGE + urlParams;
            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String jsonResult = client.newCall(request).execute().body().string();

            if (jsonResult != null) {
                // Checked before parsing, so an outage reply that is not JSON still posts
                // TEMPORARILY_UNAVAILABLE.
                if (jsonResult.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new RecordSet(TEMPORARILY_UNAVAILABLE, null));
                    return;
                }

                try {
                    JSONObject responseObj = new JSONObject(jsonResult);
                    if (responseObj.has("status") && responseObj.getString("status").equalsIgnoreCase(SUCCESS)) {
                        String status = responseObj.getString("status");
                        JSONArray dataArray = responseObj.getJSONArray("data");
                        ArrayList<DescriptionEntry> orderedItems = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject orderedItemObj = dataArray.getJSONObject(i);
                            // Elements whose insuranceVehicleUsage is missing, null or not an
                            // object are skipped instead of failing. The list can therefore be
                            // shorter than "data": three elements with one lacking it give two
                            // entries.
                            if (orderedItemObj.has("insuranceVehicleUsage") && orderedItemObj.optJSONObject("insuranceVehicleUsage") != null) {
                                JSONObject usageObj = orderedItemObj.getJSONObject("insuranceVehicleUsage");
                                DescriptionEntry orderedItem = new DescriptionEntry().fromJson(usageObj);
                                orderedItems.add(orderedItem);
                            }
                        }

                        // The status string is posted as received, and an empty list still counts
                        // as success.
                        EventBus.getDefault().post(new RecordSet(status, orderedItems));
                        return;
                    }
                    else if (responseObj.has("error") && responseObj.getString("error").equalsIgnoreCase(INVALID_TOKEN)){
                        // The first run, with attemptCount 1, refreshes once. The rerun, with
                        // attemptCount 2, posts ERROR on a second INVALID_TOKEN.
                        if (attemptCount < 2) {
                            // refresh the access token and run once more
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                // The rerun repeats the newest-instance check and returns without
                                // posting if a newer job of this class was created meanwhile.
                                onRun();
                                return;
                            }
                            else {
                                EventBus.getDefault().post(
                                        new RecordSet(INVALID_TOKEN, null));
                                return;
                            }
                        }
                        else {
                            // This branch has no return, but nothing follows the try block, so the
                            // run ends after posting ERROR, as in the other branches.
                            EventBus.getDefault().post(new RecordSet(ERROR, null));
                        }
                    }
                    else {
                        EventBus.getDefault().post(new RecordSet(ERROR, null));
                        return;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new RecordSet(ERROR, null));
                    return;
                }
            }
            else {
                EventBus.getDefault().post(new RecordSet(ERROR, null));
                return;
            }
        }
        catch (Exception e) {
            // Covers request building and network failures, posting ERROR without printing the
            // stack trace.
            EventBus.getDefault().post(new RecordSet(ERROR, null));
        }
    }


    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int retryCount) {
        return null;
    }
}
