/*
 * Fetches one page of marketplace categories, optionally filtered by a search term, and posts an
 * IndexedItems event on the default EventBus with either the parsed IndexItem list or a failure
 * status. onRun places the page number and the URL-encoded search into the query string and sends
 * an authorized GET. It passes the reply through CryptoUtils.decrypt and parses the result as
 * JSON. An invalid-token reply leads to one refreshAuthToken call and a recursive onRun, limited
 * by retryCount. A static counter shared by all instances lets only the latest constructed job
 * send, so superseded page or search requests end without any event.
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

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.IndexedItems;
import kotlin.text.Charsets;
import app.cart.IndexItem;
import app.events.AuthRefreshCompletedEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MarketplaceCategoriesJob extends BaseJob {
    /**
     * Drawn from the shared counter when built; for example, after jobs for pages 1 and 2 are
     * created, only the page 2 job, holding value 2, passes the check in onRun.
     */
    private final int requestId = requestCounter.incrementAndGet();
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private int retryCount;
    private static final String TAG = "MarketplaceCategoriesJob";
    private final int pageNo;
    /**
     * Must be non-null, because URLEncoder.encode throws on null and the outer catch then posts
     * ERROR; an empty string yields an empty search parameter.
     */
    private final String search;

    public MarketplaceCategoriesJob(int pageNo, String search) {
        this.pageNo = pageNo;
        this.search = search;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        //skip if a newer request has been queued
        if (requestCounter.get() != 0 && requestId != requestCounter.get()) {
            return;
        }

        // Counts entries into onRun on this instance; the rerun after a refresh brings it to 2,
        // which blocks a second refresh.
        retryCount++;

        try {
            OkHttpClient httpClient = new OkHttpClient.Builder().

                    connectTimeout(60, TimeUnit.SECONDS).
                    readTimeout(60, TimeUnit.SECONDS).
                    writeTimeout(60, TimeUnit.SECONDS).build();
            SharedPreferences sp = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


            String encodedSearch = URLEncoder.encode(search,
                    Charsets.UTF_8.name());

            // For page 3 and the search gift card, the query becomes ?page=3&search=gift+card.
            String BASE_URL = AppConstants.BASE_URL +
                    AppConstants.GET_MARKETPLACE_CATEGORIES + "?page=" + pageNo +
                    "&search=" + encodedSearch;

            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sp.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(BASE_URL)
                    .build();

            Response response = httpClient.newCall(httpRequest).execute();

            String bodyString = CryptoUtils.decrypt(response.body().string());

            // A null result from decrypt skips parsing, and the else branch posts ERROR.
            if (bodyString != null) {

                if (!bodyString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {
                        JSONObject jsonObject = new JSONObject(bodyString);

                        if (jsonObject.has("status") &&
                                jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String statusCode = jsonObject.getString("status");

                            JSONArray array = jsonObject.getJSONArray("data");

                            List<IndexItem> entries = new ArrayList<>();

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object =
                                        array.getJSONObject(i);
                                // Items keep the order of the data array; an empty array posts
                                // success with an empty list.
                                entries.add(new IndexItem().fromJson(object));
                            }

                            EventBus.getDefault().post(new IndexedItems(statusCode, entries));

                            return;
                        } else if (jsonObject.has("error") &&
                                jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null &&
                                        refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new IndexedItems(AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new IndexedItems(AppConstants.ERROR, null));
                            }

                            return;
                        } else {
                            EventBus.getDefault().post(new IndexedItems(AppConstants.ERROR, null));

                        }

                        // Every parsed branch returns here, so the TEMPORARILY_UNAVAILABLE post
                        // below runs only when the marker appears in the decrypted text.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new IndexedItems(AppConstants.ERROR, null));

                        return;
                    }
                }
                EventBus.getDefault().post(new IndexedItems(AppConstants.TEMPORARILY_UNAVAILABLE, null));

            } else {
                EventBus.getDefault().post(new IndexedItems(AppConstants.ERROR, null));

            }
        } catch (Exception e) {
            EventBus.getDefault().post(new IndexedItems(AppConstants.ERROR, null));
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
