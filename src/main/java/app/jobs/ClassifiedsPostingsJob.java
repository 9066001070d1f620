/*
 * Fetches one page of classified postings for a category and search term over an authenticated
 * GET, groups the returned postings under their categories, and reports the outcome on the default
 * EventBus as a RegionList. onRun builds the URL, sends the access token stored in shared
 * preferences, and picks a status from the response: success with the grouped list, or a code with
 * a null list when the service is unavailable, the token is rejected, or anything else fails. On a
 * token error it calls the inherited refreshAuthToken and, if that succeeds, runs onRun again
 * once, with retryCount bounding the recursion.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.RegionList;
import app.model2.Category;
import app.model2.CategoryWithClassifieds;
import app.model2.Classified;
import kotlin.text.Charsets;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ClassifiedsPostingsJob extends BaseJob {
    private static final String TAG = "ClassifiedsPostingsJob";
    /**
     * Shared by every instance of this class; each constructor increments it, so its current value
     * is the runId of the newest job built.
     */
    private static final AtomicInteger runCounter = new AtomicInteger(0);
    private final int runId = runCounter.incrementAndGet();

    private final int page;
    private final String search;
    private long sinceTime;
    private long categoryId;
    /**
     * Counts onRun calls on this instance, including the recursive rerun after a token refresh; a
     * refresh is attempted only while it is below 2.
     */
    private int retryCount;


    public ClassifiedsPostingsJob(int page, String search, long sinceTime, long categoryId) {
        this.page = page;
        this.search = search;
        this.sinceTime = sinceTime;
        this.categoryId = categoryId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int currentRun, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Every constructor raises the counter above zero, so only the most recently constructed
        // job gets past this check, and older queued jobs return without posting any event. The
        // rerun after a token refresh passes through here again, so a job built in the meantime
        // makes it stop silently.
        if (runCounter.get() != 0 && runId != runCounter.get()) return;

        retryCount++;

        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences paymasterPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // URL-encodes the search term so spaces and symbols survive as a query value; a null
            // search makes encode throw, which the outer catch reports as ERROR.
            String encodedString = URLEncoder.encode(search, Charsets.UTF_8.name());

            String url;

            // Category 0 selects the landing endpoint and any other id selects the per-category
            // endpoint; both still send the id as the category parameter.
            if (categoryId == 0) {

                url = AppConstants.BASE_URL + AppConstants.GET_CLASSIFIEDS_LANDING_ALL_POSTINGS + "?page=" + page + "&category=" + categoryId + "&search=" + encodedString;

            } else {

                url = AppConstants.BASE_URL + AppConstants.GET_CLASSIFIEDS_ALL_POSTINGS + "?page=" + page + "&category=" + categoryId + "&search=" + encodedString;

            }

            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, paymasterPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String resp = httpClient.newCall(httpRequest).execute().body().string();

            if (resp != null) {

                // The unavailable marker is checked as a plain substring before any JSON parsing,
                // so a body that is not JSON but carries it still yields TEMPORARILY_UNAVAILABLE.
                if (!resp.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){

                    try {

                        JSONObject jsonObject = new JSONObject(resp);

                        if (jsonObject.has("status") &&
                                jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS))
                        {
                            String status = jsonObject.getString("status");

                            JSONObject data = jsonObject.getJSONObject("data");

                            JSONObject keysMap = data.getJSONObject("keysMap");

                            JSONObject dataMap = data.getJSONObject("dataMap");

                            ArrayList<CategoryWithClassifieds> categoryWithClassifiedsArrayList = new ArrayList<>();

                            // keysMap describes each category and dataMap holds postings as arrays
                            // keyed by category id; each category key triggers a full scan of
                            // dataMap to find its array.
                            Iterator<String> iterator = keysMap.keys();

                            while (iterator.hasNext()) {

                                String k = iterator.next();

                                JSONObject keys = keysMap.getJSONObject(k);

                                Category category = new Category().fromJson(keys);

                                ArrayList<Classified> postings = new ArrayList<>();

                                Iterator<String> iterator2 = dataMap.keys();

                                while (iterator2.hasNext()) {

                                    String k2 = iterator2.next();

                                    // Compares the dataMap key with the category id as text,
                                    // ignoring case; for example a category with id 7 collects the
                                    // array stored under key "7".
                                    if (k2.equalsIgnoreCase("" + category.getId())) {

                                        for (int i = 0; i < dataMap.getJSONArray(k2).length(); i++) {

                                            postings.add(new Classified().fromJson(dataMap.getJSONArray(k2).getJSONObject(i)));

                                        }

                                    }
                                }

                                // Categories with no matching postings are dropped, so an empty
                                // dataMap still produces an empty, non-null list on success.
                                if (postings.size() > 0){

                                    categoryWithClassifiedsArrayList.add(new CategoryWithClassifieds(category, postings));

                                }
                            }

                            EventBus.getDefault().post(new RegionList(status, categoryWithClassifiedsArrayList));

                        } else if (jsonObject.has("error") &&
                                jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // The first pass has retryCount 1, so one refresh is tried; the rerun
                            // raises it to 2, and a second invalid-token reply then posts ERROR
                            // instead of refreshing again.
                            if (retryCount < 2) {

                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                // A null refresh result is treated the same as a refresh that
                                // reports failure.
                                if (refreshResult == null ||
                                        !refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                                    EventBus.getDefault().post(new RegionList(AppConstants.INVALID_TOKEN, null));

                                } else {

                                    onRun();
                                }

                            } else {

                                EventBus.getDefault().post(new RegionList(AppConstants.ERROR, null));

                            }

                        } else {

                            EventBus.getDefault().post(new RegionList(AppConstants.ERROR, null));
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        EventBus.getDefault().post(new RegionList(AppConstants.ERROR, null));
                    }

                } else {

                    EventBus.getDefault().post(new RegionList(AppConstants.TEMPORARILY_UNAVAILABLE, null));

                }

            } else {

                EventBus.getDefault().post(new RegionList(AppConstants.ERROR, null));

            }

        } catch (Exception ex) {

            // Network failures and timeouts thrown by execute land here and post ERROR without
            // printing a stack trace.
            EventBus.getDefault().post(new RegionList(AppConstants.ERROR, null));

        }
    }
}
