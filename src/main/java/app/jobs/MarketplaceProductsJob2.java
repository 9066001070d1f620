/*
 * Loads one page of marketplace products, optionally filtered by a search term, and posts them as
 * a NamedKeyList2 of MarketplaceProduct2 objects. The GET reply is decrypted with CryptoUtils and
 * parsed, and each element of its data array becomes a product in array order. A class-wide
 * counter lets only the newest instance in the process fetch, so an earlier page or search request
 * queued behind a newer one does nothing. Failure paths post the same event type with a status and
 * a null list. An invalid-token reply refreshes the token through BaseJob and re-runs once.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NamedKeyList2;
import app.cart.MarketplaceProduct2;
import app.events.AuthRefreshCompletedEvent;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.text.Charsets;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MarketplaceProductsJob2 extends BaseJob {

    private static final String TAG = "MarketplaceProductsJob2";

    /**
     * Passed straight through as the page query value, with no range check here.
     */
    private final int page;

    private final String search;

    /**
     * Sent as the categoryId query value.
     */
    private long categoryId;

    private int retryCount;

    private final int sequence;

    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    public MarketplaceProductsJob2(int page, String search){
        this.sequence = instanceCounter.incrementAndGet();

        this.page = page;
        this.search = search;
    }

    @Override
    public void onAdded() {
        //Do nothing
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        //Do nothing
    }

    @Override
    public void onRun() throws Throwable {
        // For example, typing "ab" and then "abc" builds jobs with sequences 1 and 2. When job 1
        // runs, the counter reads 2, so only the "abc" search reaches the server.
        if(instanceCounter.get()!=0 && sequence!=instanceCounter.get()) return;

        retryCount++;

        try {

            TimeUnit to = TimeUnit.SECONDS;
            OkHttpClient mClient = new OkHttpClient.Builder()
                    .connectTimeout(60, to)
                    .writeTimeout(60, to)
                    .readTimeout(60, to)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // URL-encodes in UTF-8 so spaces and '&' cannot break the query; for example, "a b&c"
            // becomes "a+b%26c". A null search makes encode throw, which ends in the outer catch
            // and an ERROR event.
            String encodedSearch = URLEncoder.encode(search, Charsets.UTF_8.name());

            String url = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_PRODUCTS + "?page=" + page + "&categoryId=" + categoryId + "&search=" + encodedSearch;

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String responseJSONString = CryptoUtils.decrypt(mClient.newCall(request).execute().body().string());

            if (responseJSONString != null) {
                if (!responseJSONString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {

                        JSONObject jsonObject = new JSONObject(responseJSONString);
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");

                            JSONArray data = jsonObject.getJSONArray("data");

                            List<MarketplaceProduct2> marketplaceProducts = new ArrayList<>();

                            for (int i = 0; i < data.length(); i++) {
                                // If getJSONObject throws because an element is not an object, the
                                // whole page is dropped and ERROR is posted rather than a partial
                                // list.
                                marketplaceProducts.add(new MarketplaceProduct2().fromJson(data.getJSONObject(i)));
                            }

                            EventBus.getDefault().post(new NamedKeyList2(status, marketplaceProducts));

                        } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Trace: the first pass has retryCount 1, so the token is refreshed
                            // and onRun re-enters with 2. A second invalid-token reply posts
                            // ERROR.
                            if (retryCount<2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    onRun();
                                } else {
                                    // Failure events carry a null list, so subscribers must check
                                    // the status before reading products.
                                    EventBus.getDefault().post(new NamedKeyList2(AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new NamedKeyList2(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NamedKeyList2(AppConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new NamedKeyList2(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new NamedKeyList2(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new NamedKeyList2(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new NamedKeyList2(AppConstants.ERROR, null));
        }
    }

    /**
     * Exceptions raised while sending or parsing are caught inside onRun, so they do not reach
     * this hook.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
