/*
 * Fetches one page of the user's favourite marketplace products, filtered by category,
 * sub-category and search text, and reports it as a NamedCategoryList event on the default
 * EventBus. The constructor fixes the query values. onRun builds the URL from them, sends a GET
 * with the saved access token, decrypts the body with CryptoUtils and turns each element of the
 * "data" array into a CartItem2. An invalid-token error leads to one refreshAuthToken call and a
 * rerun of onRun with the same values. Other failures post a status constant with a null list.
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

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NamedCategoryList;
import app.cart.CartItem2;
import app.events.AuthRefreshCompletedEvent;

/**
 * Class to get favourite marketplace products
 **/

public class FavouriteProductsJob extends BaseJob {

    private static final String TAG = "FavouriteProductsJob";
    /**
     * Shared across all instances, and each new job increments it, so creating a job makes any
     * older waiting job skip its work.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Taken at construction and compared with the counter in onRun.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Counts onRun calls on this instance, the rerun after a token refresh included. A refresh is
     * only tried while it is below 2.
     */
    private int retryCount;
    private final int page;
    private final String searchText;
    private long categoryId;
    private long subCategoryId;

    /**
     * The four values go into the query string unchanged, except searchText, which is URL-encoded
     * in onRun.
     */
    public FavouriteProductsJob(int page, String searchText, long categoryId, long subCategoryId) {
        this.page = page;
        this.searchText = searchText;
        this.categoryId = categoryId;
        this.subCategoryId = subCategoryId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance does the work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // Older instances return without posting, so only the newest request produces an
            // event.
            return;
        }
        retryCount++;
        try {
            okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);
            // The text is encoded as UTF-8 form data, so "red shoes" becomes "red+shoes" and a
            // character such as & cannot split the query.
            String encodedSearch = URLEncoder.encode(searchText, kotlin.text.Charsets.UTF_8.name());
            // For example, page 2, categoryId 5, subCategoryId 0 and "red shoes" append
            // ?page=2&categoryId=5&subCategoryId=0&search=red+shoes to the endpoint path.
            String url = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_FAVOURITE_PRODUCTS
                    + "?page=" +
                    page + "&categoryId=" + categoryId + "&subCategoryId=" + subCategoryId +
                    "&search=" +
                    encodedSearch;

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences
                            .getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url).build();
            String response = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());
            if (response != null) {
                // The marker is checked on the decrypted text before parsing, so a body containing
                // it is reported as TEMPORARILY_UNAVAILABLE even when it is not JSON.
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("status") && jsonObject.getString("status")
                                .equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            List<CartItem2> wishListModels = new ArrayList<>();
                            // Items keep the server's order. An empty array still posts the
                            // success status, with an empty list rather than null.
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject productJson = jsonArray.getJSONObject(index);
                                CartItem2 wishListModel = new CartItem2().fromJson(productJson);
                                wishListModels.add(wishListModel);
                            }
                            org.greenrobot.eventbus.EventBus.getDefault().post(new NamedCategoryList(status, wishListModels));
                        } else if (jsonObject.has("error") &&
                                jsonObject.getString("error")
                                        .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // On the first pass retryCount is 1, so a refresh and rerun happen.
                            // The rerun sees 2 and posts ERROR if the token is rejected again.
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null &&
                                        refreshResult.getStatus()
                                                .equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun posts its own event, so nothing more is posted
                                    // here.
                                    onRun();
                                } else {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new NamedCategoryList(
                                            AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new NamedCategoryList(
                                        AppConstants.ERROR, null));
                            }
                        } else {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new NamedCategoryList(
                                    AppConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        org.greenrobot.eventbus.EventBus.getDefault().post(new NamedCategoryList(AppConstants.ERROR,
                                null));
                    }
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new NamedCategoryList(
                            AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new NamedCategoryList(AppConstants.ERROR,
                        null));
            }
        } catch (Exception e) {
            // Network errors, timeouts and failures while reading or decrypting the body end here.
            org.greenrobot.eventbus.EventBus.getDefault().post(new NamedCategoryList(AppConstants.ERROR, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
            int maxRunCount) {
        // onRun handles every Exception itself, so only throwables that are not Exceptions reach
        // this method.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

}
