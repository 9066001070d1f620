/*
 * Fetches one page of the user's classified postings, filtered by category and search text, and
 * posts the result on the default EventBus as a RegionGroup. onRun builds a GET URL, sends it with
 * the stored access token, and decrypts the reply. On success it groups classifieds under their
 * categories by matching dataMap keys to category ids. An invalid-token reply leads to one token
 * refresh and a recursive rerun of onRun; other failures post ERROR or the unavailable marker.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.RegionGroup;
import app.model2.Category;
import app.model2.CategoryWithClassifieds;
import app.model2.Classified;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import kotlin.text.Charsets;

import org.json.JSONObject;

public class ClassifiedsPostingsJob2 extends BaseJob {
    private static final String TAG = "ClassifiedsPostingsJob2";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Ids come from a counter shared by all instances; see the guard at the start of onRun.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private final int page;
    /**
     * Must not be null: URLEncoder.encode throws on null, and the outer catch then posts ERROR.
     */
    private final String searchText;
    private long extraId;
    /**
     * Zero selects the endpoint for all postings; any other value selects the per-category
     * endpoint.
     */
    private long categoryId;
    /**
     * Counts onRun calls on this instance, including the recursive rerun, and is never reset.
     */
    private int attempts;

    public ClassifiedsPostingsJob2(final int page, final String searchText, long id, long categoryId) {
        this.page = page;
        this.searchText = searchText;
        this.extraId = id;
        this.categoryId = categoryId;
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
            httpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
                    .build();
            final SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // Spaces become "+" and reserved characters become percent escapes, so "a&b" is sent
            // as "a%26b" and cannot split the query string.
            final String encodedSearchString = URLEncoder.encode(searchText, Charsets.UTF_8.name());

            String url = "";

            // Both branches still send category in the query; with page 2, categoryId 0 and empty
            // search, the ALL endpoint gets "?page=2&category=0&search=".
            if (categoryId == 0) {
                url = AppConstants.BASE_URL + AppConstants.GET_CLASSIFIEDS_MY_POSTINGS_ALL + "?page=" + page + "&category=" + categoryId + "&search=" + encodedSearchString;
            } else {
                url = AppConstants.BASE_URL + AppConstants.GET_CLASSIFIEDS_MY_POSTINGS + "?page=" + page + "&category=" + categoryId + "&search=" + encodedSearchString;
            }

            final Request request = new Request.Builder().header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();
            final Response response = httpClient.newCall(request).execute();
            final String serverRes = CryptoUtils.decrypt(response.body().string());
            if (serverRes != null) {
                if (serverRes.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new RegionGroup(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                } else {
                    try {
                        final JSONObject jsonObject = new JSONObject(serverRes);
                        // The status check ignores case, so "Success" and "SUCCESS" both count.
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            final String status = jsonObject.getString("status");
                            final JSONObject dataList = jsonObject.getJSONObject("data");
                            // keysMap holds category objects; dataMap holds arrays of classifieds
                            // keyed by category id as text.
                            final JSONObject keysMap = dataList.getJSONObject("keysMap");
                            final JSONObject dataMap = dataList.getJSONObject("dataMap");
                            final ArrayList<CategoryWithClassifieds> regionGroup = new ArrayList<>();
                            final Iterator<String> groupKeys = keysMap.keys();
                            while (groupKeys.hasNext()) {
                                final String groupKey = groupKeys.next();
                                final Category regionGroup1 = new Category().fromJson(keysMap.getJSONObject(groupKey));
                                final ArrayList<Classified> regionProduct = new ArrayList<>();
                                final Iterator<String> dataKeys = dataMap.keys();
                                // For every category, every dataMap key is scanned, so the work
                                // grows with categories times keys; a category with id 7 matches
                                // the key "7".
                                while (dataKeys.hasNext()) {
                                    final String dataKey = dataKeys.next();
                                    if (dataKey.equalsIgnoreCase(regionGroup1.getId() + "")) {
                                        // getJSONArray throws if the value is not an array, and
                                        // one bad entry fails the whole page through the catch
                                        // below.
                                        for (int i = 0; i < dataMap.getJSONArray(dataKey).length(); i++)
                                            regionProduct.add(new Classified().fromJson(dataMap.getJSONArray(dataKey).getJSONObject(i)));
                                    }
                                }
                                // Categories with no matching classifieds are left out, so a reply
                                // with no matches posts SUCCESS with an empty list.
                                if (regionProduct.size() > 0) {
                                    regionGroup.add(new CategoryWithClassifieds(regionGroup1, regionProduct));
                                }
                            }
                            EventBus.getDefault().post(new RegionGroup(status, regionGroup));
                        } else {
                            if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // The first run has attempts 1 and may refresh; the rerun raises
                                // it to 2, so a second invalid-token reply posts ERROR instead of
                                // refreshing again.
                                if (attempts < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The rerun passes through the instance guard again, so if
                                        // a newer instance was created in the meantime it returns
                                        // without posting.
                                        onRun(); // Retry the job
                                    } else {
                                        // A null refresh result or a non-success status both end
                                        // here.
                                        EventBus.getDefault().post(new RegionGroup(AppConstants.INVALID_TOKEN, null));
                                    }
                                } else {
                                    EventBus.getDefault().post(new RegionGroup(AppConstants.ERROR, null));
                                }
                            } else {
                                EventBus.getDefault().post(new RegionGroup(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new RegionGroup(AppConstants.ERROR, null));
                    }
                }
            } else {
                // A null decrypt result gets the generic error, not the unavailable marker.
                EventBus.getDefault().post(new RegionGroup(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Network and URL-building failures land here; unlike the inner catch, nothing is
            // printed.
            EventBus.getDefault().post(new RegionGroup(AppConstants.ERROR, null));
        }
    }

}
