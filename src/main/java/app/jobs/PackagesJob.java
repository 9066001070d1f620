/*
 * Fetches the prepaid product list with an authorized GET, caches the raw array in shared
 * preferences under "ALL_PRODUCTS", and publishes the outcome as a sticky CountedJsonArray on the
 * default EventBus. The constructor gives each instance a number from a static counter, and onRun
 * returns at once unless its number is the latest, so older queued jobs do nothing. On an
 * invalid-token reply it asks the base class for a token refresh and calls onRun again, and
 * retryCount allows only one such refresh. Failures inside onRun are caught and reported as a
 * status string with null data.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.events.CountedJsonArray;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;

public class PackagesJob extends BaseJob{
    private SharedPreferences prefs;
    private static final String TAG = "PackagesJob";
    private final int instanceId;
    /**
     * Static, so all PackagesJob instances share it; it starts at 0, so the first instance gets 1,
     * the second 2, and so on.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Not read here; it is only copied into the success event through setCols, with sortOrder
     * going through setRows.
     */
    private final int sortKey;
    private final int sortOrder;
    /**
     * Counts entries into onRun on this instance, including the recursive entry after a token
     * refresh.
     */
    private int retryCount;
    public PackagesJob(int sortKey, int sortOrder){
        instanceId = instanceCounter.incrementAndGet();
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance does any work
        if(instanceCounter.get()!=0 && instanceId!=instanceCounter.get())return;
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.GET_PACKAGES;
            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request r = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            // The call blocks on the job's thread; an IOException lands in the outer catch and
            // posts ERROR. The HTTP status code is not checked, so any body is parsed.
            String result = client.newCall(r).execute().body().string();

            if(result != null) {
                // The marker anywhere in the raw body is enough to report TEMPORARILY_UNAVAILABLE
                // without parsing JSON.
                if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");
                            JSONArray dataArray = jsonObject.getJSONObject("data").getJSONArray("prepaidProductList");
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("ALL_PRODUCTS", dataArray.toString());
                            // commit writes synchronously before the event is posted, so a
                            // subscriber reading "ALL_PRODUCTS" sees the new list.
                            editor.commit();
                            CountedJsonArray event = new CountedJsonArray(status, dataArray);
                            event.setCols(this.sortKey);
                            event.setRows(this.sortOrder);
                            // Sticky, so a subscriber that registers later still gets the latest
                            // result.
                            EventBus.getDefault().postSticky(event);
                        } else if(jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)){
                            // Example: the first run has retryCount 1 and refreshes; the recursive
                            // run makes it 2, so a second invalid-token reply posts ERROR.
                            if(retryCount < 2 ){
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if(refreshResult!=null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){
                                    // The recursive call re-checks the instance number, so if a
                                    // newer job was created meanwhile this retry returns without
                                    // posting anything.
                                    onRun();
                                }else{
                                    EventBus.getDefault().postSticky(new CountedJsonArray(AppConstants.INVALID_TOKEN, null));
                                }
                            }else{
                                EventBus.getDefault().postSticky(new CountedJsonArray(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().postSticky(new CountedJsonArray(AppConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().postSticky(new CountedJsonArray(AppConstants.ERROR, null));
                    }
                }else{
                    EventBus.getDefault().postSticky(new CountedJsonArray(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().postSticky(new CountedJsonArray(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().postSticky(new CountedJsonArray(AppConstants.ERROR, null));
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
