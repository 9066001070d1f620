/*
 * Fetches one page of bulk-posting packages for classifieds, filtered by a search string, and
 * posts the list as a NamedAccountList on the default EventBus. onRun sends an authorized GET and
 * decrypts the reply with CryptoUtils. On success it turns each element of the "data" array into a
 * CategoryStats. An invalid-token reply triggers one token refresh through the inherited
 * refreshAuthToken and a second call of onRun. Every other failure posts ERROR, or
 * TEMPORARILY_UNAVAILABLE when the reply contains that marker.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.greenrobot.eventbus.EventBus;
import app.events.NamedAccountList;
import app.model2.CategoryStats;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import kotlin.text.Charsets;

public class ClassifiedPackagesJob  extends BaseJob {


    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    private final int page;
    private final String searchText;
    /**
     * Counts calls of onRun on this instance, including the recursive call after a token refresh,
     * and so limits the refresh to one attempt.
     */
    private int runCount;
    private static final String TAG = ClassifiedPackagesJob.class.getSimpleName();

    public ClassifiedPackagesJob(int page, String searchText) {

        this.page = page;
        this.searchText = searchText;
    }

    @Override
    public void onAdded() {

    }

    @Override protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
                                                               int maxRunCount) {
        return null;
    }

    @Override public void onRun() throws Throwable {
        // Only the most recently created instance does the work
        if (jobCounter.get() != 0 && jobId != jobCounter.get()) {
            return;
        }

        runCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // The search text is form-encoded in UTF-8 so spaces and symbols survive in the query
            // string; for example "red car" becomes "red+car". A null searchText makes encode
            // throw, and the outer catch turns that into ERROR.
            String searchText1 = URLEncoder.encode(searchText, Charsets.UTF_8.name());
            String url = AppConstants.BASE_URL + AppConstants.GET_CLASSIFIEDS_BULK_POSTING_PACKAGES + "?page=" + page + "&search=" + searchText1;
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String result = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            // A null result from decrypt is reported as a failed call.
            if (result == null) {
                EventBus.getDefault().post(new NamedAccountList(AppConstants.ERROR, null));
                return;
            }

            if(result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new NamedAccountList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                return;
            }

            try {
                JSONObject object = new JSONObject(result);
                // Only a "status" equal to SUCCESS, ignoring case, yields a list. An empty "data"
                // array posts an empty list rather than null.
                if(object.has("status") && object.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    String status = object.getString("status");
                    JSONArray array = object.getJSONArray("data");
                    ArrayList<CategoryStats> stats = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject statsJson = array.getJSONObject(i);
                        stats.add(new CategoryStats().fromJson(statsJson));
                    }

                    EventBus.getDefault().post(new NamedAccountList(status, stats));
                } else if(object.has("error") && object.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // Example: the first run has runCount 1, so it refreshes the token and calls
                    // onRun again, which raises runCount to 2. If that call also gets an invalid
                    // token, it posts ERROR instead of refreshing again.
                    if (runCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            onRun(); // run the same job again after refreshing the token
                            return;
                        } else {
                            EventBus.getDefault().post(new NamedAccountList(AppConstants.INVALID_TOKEN, null));
                        }
                    } else {
                        EventBus.getDefault().post(new NamedAccountList(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new NamedAccountList(AppConstants.ERROR, null));
                }

            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new NamedAccountList(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new NamedAccountList(AppConstants.ERROR, null));
        }
    }

}
