/*
 * Fetches one page of consumer marketplace products, filtered by sub-category and search text, and
 * posts them on the default EventBus as a FeatureList of MarketplaceProduct objects. onRun sends a
 * GET with the stored access token, decrypts the reply, and turns each element of the data array
 * into a product. An invalid-token reply triggers one token refresh and a recursive rerun. The
 * unavailable marker is passed on as is, and other failures post ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.FeatureList;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import app.cart.MarketplaceProduct;
import app.events.AuthRefreshCompletedEvent;

import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketplaceProductsJob extends BaseJob {

    private static final String TAG = "MarketplaceProductsJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Sent as the page query parameter with no range check.
     */
    private final int page;
    /**
     * Must not be null, because URLEncoder.encode throws on null and the outer catch then posts
     * ERROR.
     */
    private final String searchText;
    /**
     * Counts onRun calls, including the rerun, so the token refresh is tried at most once.
     */
    private int attempts;
    private long extraId;
    /**
     * Sent as given; zero gets no special endpoint here.
     */
    private long subCategoryId;

    public MarketplaceProductsJob(int page, String searchText, long extraId, long subCategoryId) {
        this.page = page;
        this.searchText = searchText;
        this.extraId = extraId;
        this.subCategoryId = subCategoryId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable throwable, final int runCount, final int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        attempts++;
        final OkHttpClient httpClient;
        try {
            httpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
            final SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            final String encodedSearchString = URLEncoder.encode(searchText, Charsets.UTF_8.name());
            // Page 1, subCategoryId 0 and search "red shoes" give
            // "?page=1&subCategoryId=0&search=red+shoes".
            final String url = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_GET_CONSUMER_PRODUCTS + "?page=" + page + "&subCategoryId=" + subCategoryId + "&search=" + encodedSearchString;

            final Request request = new Request.Builder().header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();
            final Response response = httpClient.newCall(request).execute();
            final String serverRes = CryptoUtils.decrypt(response.body().string());
            if (serverRes != null) {
                if (serverRes.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    // Subscribers receive the unavailable marker itself, so they can tell it apart
                    // from ERROR.
                    EventBus.getDefault().post(new FeatureList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                } else {
                    try {
                        final JSONObject jsonObject = new JSONObject(serverRes);
                        // The success check ignores case.
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            final String status = jsonObject.getString("status");
                            final JSONArray jsonArray = jsonObject.getJSONArray("data");
                            final List<MarketplaceProduct> marketplaceProduct = new ArrayList<>();
                            // Every element must be a JSON object; one bad element throws and the
                            // whole page is reported as ERROR.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                marketplaceProduct.add(new MarketplaceProduct().fromJson(jsonArray.getJSONObject(i)));
                            }
                            // The list keeps the server's order, and an empty data array posts
                            // SUCCESS with an empty list.
                            EventBus.getDefault().post(new FeatureList(status, marketplaceProduct));
                        } else {
                            if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // The rerun sees attempts 2, so a second invalid-token reply posts
                                // ERROR.
                                if (attempts < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The rerun goes through the instance guard again and
                                        // returns without posting if a newer instance exists.
                                        onRun(); // Retry the job
                                    } else {
                                        // A null refresh result or a non-success status ends here.
                                        EventBus.getDefault().post(new FeatureList(AppConstants.INVALID_TOKEN, null));
                                    }
                                } else {
                                    EventBus.getDefault().post(new FeatureList(AppConstants.ERROR, null));
                                }
                            } else {
                                EventBus.getDefault().post(new FeatureList(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new FeatureList(AppConstants.ERROR, null));
                    }
                }
            } else {
                EventBus.getDefault().post(new FeatureList(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Network and encoding failures end here without printing the exception.
            EventBus.getDefault().post(new FeatureList(AppConstants.ERROR, null));
        }
    }
}
