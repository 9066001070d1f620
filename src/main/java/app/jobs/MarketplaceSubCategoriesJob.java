/*
 * Fetches one page of marketplace sub-categories under a parent category id, filtered by search
 * text. It decrypts the reply, turns each element of "data" into a CountrySection, and posts the
 * list in a NamedNodeList event. A class-wide counter lets only the most recently constructed
 * instance do the work. An INVALID_TOKEN error triggers the inherited refreshAuthToken and, on
 * success, a recursive onRun on the same instance; attemptCount caps this at one refresh. Caught
 * failures are reported as ERROR, INVALID_TOKEN or TEMPORARILY_UNAVAILABLE events instead of being
 * thrown.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.CryptoUtils;
import app.events.NamedNodeList;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.cart.CountrySection;
import app.events.AuthRefreshCompletedEvent;
import kotlin.text.Charsets;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import static app.config.AppConstants.*;

public class MarketplaceSubCategoriesJob extends BaseJob {


    private static final String TAG = "MarketplaceSubCategoriesJob";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId;

    private final int page;
    /**
     * Sent as the "search" query value after UTF-8 URL encoding. A null value makes
     * URLEncoder.encode throw, which the outer catch turns into ERROR.
     */
    private final String searchText;
    /**
     * The parent category id, sent as the categoryId query value.
     */
    private long categoryId;

    /**
     * Counts onRun calls on this instance, including the recursive call after a token refresh.
     */
    private int attemptCount;


    public MarketplaceSubCategoriesJob(int pageNo, String category, long parentId) {
        jobId = instanceCounter.incrementAndGet();

        page = pageNo;
        searchText = category;
        categoryId = parentId;

    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type does its work
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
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

            // fetch marketplace sub categories
            String categoryName = URLEncoder.encode(searchText, Charsets.UTF_8.name());
            // For example, page 1 and categoryId 7 give
            // "?page=1&categoryId=7&search=home+%26+garden".
            String urlParams = "?page=" + page + "&categoryId=" + categoryId + "&search=" + categoryName;
            String url = BASE_URL + GET_MARKETPLACE_SUB_CATEGORIES + urlParams;
            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String encResult = client.newCall(request).execute().body().string();
            // A null result from decrypt skips parsing and posts ERROR in the else branch below.
            String jsonResult = CryptoUtils.decrypt(encResult);

            if (jsonResult != null) {
                if (jsonResult.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new NamedNodeList(TEMPORARILY_UNAVAILABLE, null));
                    return;
                }

                try {
                    JSONObject responseObj = new JSONObject(jsonResult);
                    // getString runs only after has() confirms the key, so a reply with no status
                    // falls through to the error checks instead of throwing.
                    if (responseObj.has("status") && responseObj.getString("status").equalsIgnoreCase(SUCCESS)) {
                        String status = responseObj.getString("status");
                        JSONArray dataArray = responseObj.getJSONArray("data");
                        ArrayList<CountrySection> orderedItems = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObj = dataArray.getJSONObject(i);
                            CountrySection orderedItem = new CountrySection().fromJson(dataObj);
                            orderedItems.add(orderedItem);
                        }

                        EventBus.getDefault().post(new NamedNodeList(status, orderedItems));
                        return;
                    }
                    else if (responseObj.has("error") && responseObj.getString("error").equalsIgnoreCase(INVALID_TOKEN)){
                        // The first run has attemptCount 1 and may refresh. The rerun has
                        // attemptCount 2, so a second INVALID_TOKEN posts ERROR rather than
                        // refreshing again.
                        if (attemptCount < 2) {
                            // refresh the access token and run once more
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                // The rerun repeats the newest-instance check and returns silently
                                // if a newer job of this class was created during the refresh.
                                onRun();
                                return;
                            }
                            else {
                                // The refresh returned null or a non-SUCCESS status, so listeners
                                // are told the token is still invalid.
                                EventBus.getDefault().post(
                                        new NamedNodeList(INVALID_TOKEN, null));
                                return;
                            }
                        }
                        else {
                            EventBus.getDefault().post(new NamedNodeList(ERROR, null));
                            return;
                        }
                    }
                    else {
                        EventBus.getDefault().post(new NamedNodeList(ERROR, null));
                        return;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new NamedNodeList(ERROR, null));
                    return;
                }
            }
            else {
                EventBus.getDefault().post(new NamedNodeList(ERROR, null));
                return;
            }
        }
        catch (Exception e) {
            // Covers encoding, request building, network and decryption failures, posting ERROR
            // without printing the stack trace.
            EventBus.getDefault().post(new NamedNodeList(ERROR, null));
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
