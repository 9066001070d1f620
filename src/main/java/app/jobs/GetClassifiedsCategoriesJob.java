/*
 * Fetches one page of classified categories matching a search text, decrypts the reply and posts
 * the outcome on the default EventBus as a NamedBookingList holding a status string and, on
 * success, the Category list parsed from the data array. Each constructor call takes a new id from
 * a static counter, and onRun does its work only while its id is the newest, so a later search
 * supersedes one that has not yet run. An invalid-token reply triggers one token refresh and one
 * re-run of onRun. Other failures post ERROR or TEMPORARILY_UNAVAILABLE with a null list.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedBookingList;
import app.model2.Category;
import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.text.Charsets;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GetClassifiedsCategoriesJob extends BaseJob {

    private static final String TAG = GetClassifiedsCategoriesJob.class.getSimpleName();
    private final int instanceId;
    /**
     * Counts onRun calls on this instance, including the re-run after a token refresh, so the
     * retryCount < 2 test allows at most one refresh.
     */
    private int retryCount;
    /**
     * Shared by every instance of this class; after each constructor call it holds that job's id,
     * which is the newest id.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final String searchQuery;
    private final int page;

    public GetClassifiedsCategoriesJob(int page, String searchQuery) {
        instanceId = instanceCounter.incrementAndGet();
        this.page = page;
        this.searchQuery = searchQuery;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does its work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // A superseded job returns without posting any event; for example, with jobs 1 and 2
            // created before either runs, job 1 exits here and only job 2 reports.
            return;
        }

        // Incremented after the guard, so the first real run makes it 1 and the re-run after a
        // refresh makes it 2.
        retryCount++;
        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS).build();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // Form-encodes the query as UTF-8 so spaces and symbols survive in the query string,
            // for example "red shoes" becomes "red+shoes"; a null query makes encode throw, which
            // the outer catch reports as ERROR.
            String text = URLEncoder.encode(searchQuery, Charsets.UTF_8.name());
            String url = AppConstants.BASE_URL + AppConstants.GET_CLASSIFIEDS_CATEGORIES + "?page=" +
                    page +"&search="+text;
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url).build();

            // Runs the request synchronously and reads the whole body; a network failure throws
            // into the outer catch.
            String result2 = client.newCall(request).execute().body().string();

            // The body is decrypted before any check is made; a null result is reported as ERROR
            // below.
            String result = CryptoUtils.decrypt(result2);

            if (result != null) {
                // A substring test on the decrypted text, made before parsing, so an unavailable
                // notice that is not valid JSON still maps to TEMPORARILY_UNAVAILABLE.
                if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Success needs a status field equal to SUCCESS, ignoring case; the data
                        // array is then mapped element by element, and an empty array gives an
                        // empty, non-null list.
                        if (jsonObject.has("status") &&
                                jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");
                            JSONArray categoriesJson = jsonObject.getJSONArray("data");
                            ArrayList<Category> categories = new ArrayList<>();
                            for(int i=0; i<categoriesJson.length(); i++) {
                                categories.add(new Category().fromJson(categoriesJson.getJSONObject(i)));
                            }
                            EventBus.getDefault().post(new NamedBookingList(status, categories));
                        } else {
                            if (jsonObject.has("error") &&
                                    jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // Trace: the first run sets retryCount to 1, the token is
                                // refreshed and onRun recurses, setting it to 2; a second
                                // invalid-token reply then fails this test and posts ERROR instead
                                // of refreshing again.
                                if (retryCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    // A null refresh result or a non-success refresh status is
                                    // reported as INVALID_TOKEN rather than ERROR.
                                    if (refreshResult == null ||
                                            !refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        EventBus.getDefault().post(new NamedBookingList(AppConstants.INVALID_TOKEN, null));
                                    } else
                                        onRun();
                                } else
                                    EventBus.getDefault().post(new NamedBookingList(AppConstants.ERROR, null));
                            } else
                                EventBus.getDefault().post(new NamedBookingList(AppConstants.ERROR, null));
                        }
                    } catch(Exception e) {
                        // Malformed JSON, a missing data array or a failing Category.fromJson all
                        // end here.
                        e.printStackTrace();
                            EventBus.getDefault().post(new NamedBookingList(AppConstants.ERROR, null));
                    }
                } else
                    EventBus.getDefault().post(new NamedBookingList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            } else
                EventBus.getDefault().post(new NamedBookingList(AppConstants.ERROR, null));

        } catch (Exception e) {
            EventBus.getDefault().post(new NamedBookingList(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception in its body and turns it into an event.
        return null;
    }
}
