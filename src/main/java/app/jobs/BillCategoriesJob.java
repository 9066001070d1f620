/*
 * Fetches the bill main categories for one category type from the server, saves the raw list in
 * shared preferences and reports the outcome on the default EventBus as a GalleryHolder. onRun
 * first returns unless this is the newest instance. It then sends an authorized GET, decrypts the
 * reply and turns each element of its data array into a Product. Past that check, the result goes
 * out as a GalleryHolder carrying the reply's status with the products, the unavailable marker
 * with an empty list, or ERROR with an empty list.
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
import app.events.GalleryHolder;
import app.model.Product;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class BillCategoriesJob extends Job {
    private static final String TAG = "BillCategoriesJob";

    /**
     * Shared by all BillCategoriesJob objects, so creating a new job makes every older pending one
     * return early in onRun.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Fixed at construction. Example: creating jobs A, B and C gives sequences 1, 2 and 3 and
     * leaves the counter at 3, so only C gets past the check in onRun.
     */
    private final int sequence = instanceCounter.incrementAndGet();

    private final int categoryType;

    public BillCategoriesJob(int categoryType) {
        // Priority 1. The job waits for a network connection and is persisted, so it can be
        // restored after the process restarts.
        super(new Params(1)
                .requireNetwork()
                .persist());
        this.categoryType = categoryType;
    }

    @Override
    public void onAdded() {


    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job does the work; jobs restored from an earlier process
        // run while none has been created in this one
        if (instanceCounter.get() != 0 && sequence != instanceCounter.get()) {
            return;
        }
        try {
            // A new client with 60-second connect, write and read timeouts is built on each run
            // and is not shared with other jobs.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            SharedPreferences.Editor prefsEditor = prefs.edit();

            String url = AppConstants.BASE_URL + AppConstants.GET_BILL_MAIN_CATEGORIES + "?type=" + categoryType;
            Log.d(TAG, "GET_BILL_MAIN_CATEGORIES url: " + url);
            // The stored access token goes into the authorization header as it is, or an empty
            // string when none is saved.
            Request.Builder requestBuilder = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url);

            String jsonResult = null;

            Request request = requestBuilder.build();

            // The HTTP status code is not examined: whatever body comes back is decrypted and
            // handled the same way. A failed call throws into the outer catch, which posts ERROR.
            String encryptedJsonResult = client.newCall(request).execute().body().string();
            jsonResult = CryptoUtils.decrypt(encryptedJsonResult);
            Log.d(TAG, "GET_BILL_MAIN_CATEGORIES encryptedResult: " + encryptedJsonResult);
            Log.d(TAG, "GET_BILL_MAIN_CATEGORIES Response: " + jsonResult);
            if (jsonResult != null) {
                // A plain substring test on the whole decrypted text, made before JSON parsing, so
                // the marker matches anywhere in the reply.
                if (jsonResult.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new GalleryHolder(AppConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<Product>()));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonResult);
                        // getString throws when status is missing, which lands in the inner catch
                        // and posts ERROR.
                        String status = jsonObject.getString("status");
                        ArrayList<Product> productArrayList = new ArrayList<>();
                        if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            if (jsonObject.has("data")) {
                                JSONArray utilTypes = jsonObject.getJSONArray("data");
                                // The array is stored only after every element has been converted.
                                // If one element is not an object, the exception skips the write
                                // and the previously stored array stays. An empty array is stored
                                // as [] and replaces it.
                                for (int i = 0; i < utilTypes.length(); i++)
                                    productArrayList.add(new Product().fromJson(utilTypes.getJSONObject(i)));
                                prefsEditor.putString("UTIL_TYPES_ARRAY", utilTypes.toString());
                                // commit writes synchronously, so the array is saved before the
                                // event below is posted.
                                prefsEditor.commit();
                            }
                            // A success reply without a data key still posts its status, with an
                            // empty list, and leaves the stored array untouched.
                            EventBus.getDefault().post(new GalleryHolder(status, productArrayList));
                        } else {
                            EventBus.getDefault().post(new GalleryHolder(AppConstants.ERROR, productArrayList));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new GalleryHolder(AppConstants.ERROR, new ArrayList<Product>()));
                    }
                }
            } else {
                EventBus.getDefault().post(new GalleryHolder(AppConstants.ERROR, new ArrayList<Product>()));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new GalleryHolder(AppConstants.ERROR, new ArrayList<Product>()));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so only a Throwable that is not an Exception can
        // reach this method.
        return null;
    }

}
