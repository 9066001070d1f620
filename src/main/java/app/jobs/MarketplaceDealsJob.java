/*
 * Fetches one page of marketplace deals, filtered by category, sub-category and search text, and
 * posts them as a NamedFeatureList on the default EventBus. onRun sends an authorized GET,
 * decrypts the reply with CryptoUtils and, on success, builds a MarketplaceProduct from each
 * element of the "data" array. An invalid-token reply leads to one token refresh through the
 * inherited refreshAuthToken, followed by a second call of onRun. Other failures post ERROR, or
 * TEMPORARILY_UNAVAILABLE when the reply contains that marker.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.greenrobot.eventbus.EventBus;
import app.events.NamedFeatureList;
import app.cart.MarketplaceProduct;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import kotlin.text.Charsets;

public class MarketplaceDealsJob extends BaseJob {


    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    private final int page;
    private final String searchText;
    /**
     * Sent in the query exactly as given; the code treats no value, such as 0, specially.
     */
    private long categoryId;
    private long subCategoryId;
    /**
     * Number of onRun calls on this instance, counting the recursive retry. A value of 2 or more
     * stops further token refreshes.
     */
    private int runCount;
    private static final String TAG = MarketplaceDealsJob.class.getSimpleName();

    public MarketplaceDealsJob(int page, String searchText,
                               long categoryId, long subCategoryId) {

        this.page = page;
        this.searchText = searchText;
        this.categoryId = categoryId;
        this.subCategoryId = subCategoryId;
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
            // Only the search text is URL-encoded, because page and the ids are numbers and need
            // no encoding. Example: "a&b" becomes "a%26b", so it cannot split off into a second
            // parameter.
            String searchText1 = URLEncoder.encode(searchText, Charsets.UTF_8.name());
            String url = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_CONSUMER_DEALS + "?page=" + page +
                    "&categoryId=" + categoryId + "&subCategoryId=" + subCategoryId +
                    "&search=" + searchText1;
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String result = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            if (result == null) {
                EventBus.getDefault().post(new NamedFeatureList(AppConstants.ERROR, null));
                return;
            }

            if(result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new NamedFeatureList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                return;
            }

            try {
                JSONObject object = new JSONObject(result);
                // An empty "data" array posts an empty list, not null. A missing or non-array
                // "data" throws, and the catch below turns that into ERROR.
                if(object.has("status") && object.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    String status = object.getString("status");
                    JSONArray array = object.getJSONArray("data");
                    List<MarketplaceProduct> products = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject productJson = array.getJSONObject(i);
                        products.add(new MarketplaceProduct().fromJson(productJson));
                    }
                    EventBus.getDefault().post(new NamedFeatureList(status, products));
                } else if(object.has("error") && object.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // Trace: the first run has runCount 1, refreshes the token and calls onRun,
                    // which makes runCount 2. A second invalid-token reply then posts ERROR rather
                    // than looping. A failed refresh posts INVALID_TOKEN instead.
                    if (runCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            onRun(); // run the same job again after refreshing the token
                            // Returning here keeps this frame from posting a second event; any
                            // event now comes from the nested call.
                            return;
                        } else {
                            EventBus.getDefault().post(new NamedFeatureList(AppConstants.INVALID_TOKEN, null));
                        }
                    } else {
                        EventBus.getDefault().post(new NamedFeatureList(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new NamedFeatureList(AppConstants.ERROR, null));
                }
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new NamedFeatureList(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new NamedFeatureList(AppConstants.ERROR, null));
        }
    }

}
