/*
 * Loads the list of vehicle categories with an authenticated GET and posts it as a NamedRecordList
 * on the default EventBus. The list pairs a status with one DescriptionItem for each element of
 * the data array. The reply is parsed as plain JSON with no decryption step. An invalid-token
 * reply causes one refresh through refreshAuthToken and a nested rerun of the same instance,
 * bounded by retryCount, and every failure posts a status with a null list. A static counter
 * shared by all instances makes only the newest one send the request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedRecordList;
import app.model.DescriptionItem;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class VehicleCategoriesJob extends BaseJob {

    private static final String TAG = "VehicleCategoriesJob";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int instanceId;
    private int retryCount;

    public VehicleCategoriesJob() {
        instanceId = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance of this job does the request
        if(instanceCounter.get() != 0 && instanceId != instanceCounter.get()){
            return;
        }
        retryCount++;

        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();
            Context context = getApplicationContext();
            SharedPreferences mPreferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor =mPreferences.edit();


            String api = AppConstants.BASE_URL + AppConstants.GET_VEHICLE_CATEGORIES;


            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, mPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get().url(api)
                    .build();
            // No CryptoUtils call here: the body is used as received, unlike the jobs that decrypt
            // their replies.
            String responseString = client.newCall(request).execute().body().string();


            if (responseString != null) {
                // The marker is checked on the raw text before JSON parsing, so a reply containing
                // it anywhere is reported as TEMPORARILY_UNAVAILABLE.
                if(!responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        if(jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = jsonObject.getString("status");

                            // data must be an array; if it is missing or of another type,
                            // getJSONArray throws and the inner catch posts ERROR.
                            JSONArray mArray = jsonObject.getJSONArray("data");

                            ArrayList<DescriptionItem> descriptionItemArrayList = new ArrayList<>();

                            // Items keep the server's order. An empty array gives an empty,
                            // non-null list with the success status, unlike the null list of every
                            // failure.
                            for (int i = 0; i < mArray.length(); i++) {
                                // Each element must be an object, or getJSONObject throws and the
                                // whole list is dropped in favour of an ERROR event.
                                JSONObject mJsonObject = mArray.getJSONObject(i);
                                DescriptionItem descriptionItem = new DescriptionItem().fromJson(mJsonObject);
                                descriptionItemArrayList.add(descriptionItem);
                            }

                            NamedRecordList r = new NamedRecordList(status, descriptionItemArrayList);
                            EventBus.getDefault().post(r);
                        }else{
                            if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // Example: retryCount is 1 on the first run, so it refreshes and
                                // calls onRun, which raises it to 2. A second invalid-token reply
                                // then posts ERROR.
                                if (retryCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){
                                        onRun();
                                    }else{
                                        // INVALID_TOKEN is reported only when the refresh result
                                        // is null or not SUCCESS, so listeners can tell a failed
                                        // refresh from a general error.
                                        NamedRecordList r = new NamedRecordList(AppConstants.INVALID_TOKEN, null);
                                        EventBus.getDefault().post(r);
                                    }
                                } else {
                                    NamedRecordList r = new NamedRecordList(AppConstants.ERROR, null);
                                    EventBus.getDefault().post(r);
                                }

                            } else {
                                NamedRecordList r = new NamedRecordList(AppConstants.ERROR, null);
                                EventBus.getDefault().post(r);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        NamedRecordList r = new NamedRecordList(AppConstants.ERROR, null);
                        EventBus.getDefault().post(r);
                    }
                }else {
                    NamedRecordList r = new NamedRecordList(AppConstants.TEMPORARILY_UNAVAILABLE, null);
                    EventBus.getDefault().post(r);
                }
            } else {
                NamedRecordList r = new NamedRecordList(AppConstants.ERROR, null);
                EventBus.getDefault().post(r);
            }

        }catch (Exception e){
            // Network and request-building failures end here and post ERROR with a null list,
            // without printing the stack trace.
            NamedRecordList r = new NamedRecordList(AppConstants.ERROR, null);
            EventBus.getDefault().post(r);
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
