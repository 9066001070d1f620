/*
 * Fetches one page of the seller's past orders, filtered by a search string, and posts them on the
 * default EventBus as an EntryListRecord of Order objects. The page number and the URL-encoded
 * search text go into the query string, and the access token goes into the Authorization header.
 * The decrypted reply's "data" array is mapped element by element through Order.fromJson. Every
 * failure event carries an empty list rather than null, so subscribers can read the list without a
 * null check. A static serial counter lets only the newest instance run, and an attempt counter
 * allows one token refresh with a recursive rerun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import org.greenrobot.eventbus.EventBus;
import app.events.EntryListRecord;
import app.cart.Order;
import app.events.AuthRefreshCompletedEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FetchPastOrdersJob extends BaseJob {

    private static final String TAG = "FetchPastOrdersJob";

    /**
     * Each constructor call bumps this counter, so it holds the newest job's serial. If a page-2
     * job is followed by a page-1 job before either runs, only the page-1 job sends a request; the
     * other returns without posting.
     */
    private static final AtomicInteger serialCounter = new AtomicInteger(0);

    private final int jobSerial;
    /**
     * Sent unchanged as the page query value; no range check is applied.
     */
    private final int page;
    /**
     * Sent, encoded, as the search query parameter.
     */
    private final String search;
    /**
     * Counts entries into onRun past the serial check, including the rerun after a token refresh.
     */
    private int attemptCount;

    public FetchPastOrdersJob(int page, String search) {
        super();
        this.jobSerial = serialCounter.incrementAndGet();
        this.page = page;
        // A null search is stored as is; URLEncoder.encode then throws NullPointerException in
        // onRun, which is reported as ERROR with an empty list. Text such as "blue pen" is sent as
        // "blue+pen".
        this.search = search;
    }

    @Override
    public void onAdded() { }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type runs.
        if (serialCounter.get() != 0 && jobSerial != serialCounter.get()) return;
        // Counted before the request, so a second invalid-token reply, seen with the count at 2,
        // posts ERROR instead of refreshing again.
        attemptCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // With page 3 and an empty search the URL ends in "?page=3&search=".
            String url = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_SELLER_PAST_ORDERS + "?page=" + page
                    + "&search=" + URLEncoder.encode(search, "UTF-8");

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            // Blocking call with 60-second connect, write and read timeouts; a timeout or I/O
            // error throws into the outer catch.
            String data = client.newCall(request).execute().body().string();
            // Decrypted before the marker check and parsing, so all later tests see plain text.
            data = CryptoUtils.decrypt(data);

            if (data == null) {
                EventBus.getDefault().post(new EntryListRecord(AppConstants.ERROR, new ArrayList<>()));
            }
            else {
                // A substring test on the whole text before parsing, so it also works on replies
                // that are not JSON.
                if (data.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new EntryListRecord(AppConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<>()));
                }
                else {
                    try {
                        JSONObject jsonObjectData = new JSONObject(data);

                        if (jsonObjectData.has("status") && jsonObjectData.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // Forwards the server's casing, since the match above ignores case.
                            String status = jsonObjectData.getString("status");

                            JSONArray jsonArrayData = jsonObjectData.getJSONArray("data");
                            final ArrayList<Order> orders = new ArrayList<>();
                            // Keeps the server's order; a reply with an empty array posts a
                            // success event with an empty list.
                            for (int i = 0; i < jsonArrayData.length(); i++) {
                                // An element that is not an object throws here, so the whole page
                                // is reported as ERROR and no partial list is posted.
                                Order order = new Order().fromJson(jsonArrayData.getJSONObject(i));
                                orders.add(order);
                            }
                            EventBus.getDefault().post(new EntryListRecord(status, orders));
                        }
                        else if (jsonObjectData.has("error") && jsonObjectData.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // Refresh the token and retry once.
                            if (attemptCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun repeats the newest-job check and does nothing if a
                                    // newer job was created meanwhile.
                                    onRun();
                                }
                                else {
                                    EventBus.getDefault().post(new EntryListRecord(AppConstants.INVALID_TOKEN, new ArrayList<>()));
                                }
                            }
                            else {
                                // Reached after a second invalid-token reply, following a refresh.
                                EventBus.getDefault().post(new EntryListRecord(AppConstants.ERROR, new ArrayList<>()));
                            }
                        }
                        else {
                            EventBus.getDefault().post(new EntryListRecord(AppConstants.ERROR, new ArrayList<>()));
                        }
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                        EventBus.getDefault().post(new EntryListRecord(AppConstants.ERROR, new ArrayList<>()));
                    }
                }
            }
        } catch (Exception ex) {
            EventBus.getDefault().post(new EntryListRecord(AppConstants.ERROR, new ArrayList<>()));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Consulted only if onRun throws, which its catch blocks limit to throwables that are not
        // Exceptions.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }
}
