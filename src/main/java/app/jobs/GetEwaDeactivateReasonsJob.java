/*
 * Loads one page of choice options from the deactivate-reasons endpoint and posts them as a
 * ChoiceGroup on the default EventBus. onRun sends an authorized GET request with the page number,
 * decrypts the reply, builds a ChoiceOption from each data element and posts the list with the
 * reply's status. An invalid-token reply triggers one call to the inherited refreshAuthToken,
 * followed by a fresh onRun. Every other failure posts a ChoiceGroup with a status constant and a
 * null list. onRun works only in the most recently constructed instance.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.ewa.model.ChoiceOption;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ChoiceGroup;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GetEwaDeactivateReasonsJob extends BaseJob {
    private final int pageNo;
    /**
     * Taken from the shared counter at construction and compared with it at the start of onRun.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * Incremented on every onRun call, including the recursive call after a refresh, and it limits
     * the job to one token refresh.
     */
    private int retryCount;
    private static final String TAG = "GetEwaDeactivateReasonsJob";

    public GetEwaDeactivateReasonsJob(int pageNo){
        this.pageNo = pageNo;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Returns without posting anything when a newer job of this class exists. For example,
        // with ids 1 to 3 handed out, only the job with id 3 proceeds.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get())
            return;
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = AppConstants.BASE_URL + AppConstants.GET_EWA_DEACTIVATE_REASONS + "?pageNo=" + pageNo;
            // The request URL, the raw encrypted body and the decrypted reply are all written to
            // the debug log.
            Log.d(TAG, "GET_EWA_DEACTIVATE_REASONS url: "+url);
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String encResult = client.newCall(request).execute().body().string();
            String result = CryptoUtils.decrypt(encResult);
            Log.d(TAG, "GET_EWA_DEACTIVATE_REASONS encResult: "+encResult);
            Log.d(TAG, "GET_EWA_DEACTIVATE_REASONS Response: "+result);
            if (result != null) {

                // The unavailability marker is checked as a substring of the decrypted text before
                // parsing.
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // The list is created before the status check but is posted only on
                        // success; failure events carry null instead.
                        ArrayList<ChoiceOption> items = new ArrayList<ChoiceOption>();
                        if (jsonObj.has("status") && jsonObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObj.getString("status");
                            JSONArray dataArray = jsonObj.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);
                                // Elements are converted in array order. A non-object element
                                // throws, and the whole page is then reported as ERROR.
                                items.add(new ChoiceOption().fromJson(obj));
                            }
                            EventBus.getDefault().post(new ChoiceGroup(status, items));
                        } else {
                            if (jsonObj.has("error") && jsonObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // On the first pass retryCount is 1, so a refresh is attempted.
                                // The recursive run raises it to 2, so a repeated invalid-token
                                // reply posts ERROR.
                                if (retryCount < 2) {
                                    //get new token
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    // A null refresh result or a non-success status is reported as
                                    // INVALID_TOKEN rather than ERROR.
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                        onRun();
                                    else
                                        EventBus.getDefault().post(new ChoiceGroup(AppConstants.INVALID_TOKEN, null));
                                } else {
                                    EventBus.getDefault().post(new ChoiceGroup(AppConstants.ERROR, null));
                                }
                            } else {
                                EventBus.getDefault().post(new ChoiceGroup(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new ChoiceGroup(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new ChoiceGroup(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new ChoiceGroup(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Network, decryption and other failures outside the inner try end here as ERROR with
            // a null list.
            EventBus.getDefault().post(new ChoiceGroup(AppConstants.ERROR, null));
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
