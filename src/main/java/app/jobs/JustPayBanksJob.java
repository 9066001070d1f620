/*
 * Fetches one page of banks, optionally filtered by search text, and posts them as a RefGroup
 * event. onRun sends an authorized GET, parses the plain JSON reply without decryption and turns
 * each element of "data" into a Bank through parseJson. Every event posted here carries a non-null
 * list, which is empty on failure. An invalid-token reply leads to one token refresh through the
 * base class, followed by a second onRun on the same instance.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.RefGroup;
import app.model.Bank;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.GET_JUST_PAY_BANKS;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class JustPayBanksJob extends BaseJob {

    private static final String TAG = "JustPayBanksJob";

    /**
     * All instances share this counter, and each constructor takes the next value. Only the newest
     * JustPayBanksJob passes the check in onRun.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    private final int jobId;
    private final int page;
    private final String search;
    /**
     * Counts onRun calls on this instance, including the nested call after a refresh. This caps
     * refresh-and-retry at one round.
     */
    private int attemptCount;

    public JustPayBanksJob(
            int page,
            String search
    ) {
        this.jobId = idCounter.incrementAndGet();
        this.page = page;
        this.search = search;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Returns without posting unless this is the most recently constructed instance. For
        // example, after jobs 1, 2 and 3 are created, only job 3 sends a request.
        if (idCounter.get() != 0 && this.jobId != idCounter.get()) return;
        // Incremented before the request, so the retry check sees 1 on the first pass and 2 on the
        // rerun after a refresh.
        attemptCount++;
        try {
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url;

            // The search text is URL-encoded before it is appended; a null search is sent as "null".
            url = BASE_URL + GET_JUST_PAY_BANKS + "?page=" + page + "&search=" + URLEncoder.encode(String.valueOf(search), "UTF-8");

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            // Blocks for up to the 60-second timeouts. An I/O failure reaches the outer catch,
            // which posts ERROR with an empty list.
            String result = client.newCall(request).execute().body().string();

            // The checks run in order: null first, then a substring match for the unavailable
            // marker, and only then JSON parsing.
            if (result == null) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new RefGroup(AppConstants.ERROR, new ArrayList<>()));
            } else if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new RefGroup(AppConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<>()));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Created before the status check so the failure branches below can post it.
                    // Whenever those branches run, it is still empty.
                    ArrayList<Bank> banks = new ArrayList<>();

                    // The status must be present and equal SUCCESS ignoring case. The posted
                    // status is the server's own text.
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String status = jsonObject.getString("status");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // An element that is not a JSON object throws, and the whole page
                            // becomes ERROR with an empty list rather than a partial one.
                            banks.add(new Bank().parseJson(object));
                        }
                        org.greenrobot.eventbus.EventBus.getDefault().post(new RefGroup(status, banks));
                    } else {
                        // Only an "error" field equal to INVALID_TOKEN leads to a refresh. Every
                        // other non-success reply posts ERROR.
                        if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // On the first pass attemptCount is 1, so a refresh is tried and onRun
                            // reruns with attemptCount 2. A second INVALID_TOKEN then posts ERROR
                            // instead of refreshing again.
                            if (attemptCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The nested run posts its own event, or nothing if a newer
                                    // job has been created since, so this branch posts nothing
                                    // itself.
                                    onRun();
                                } else {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new RefGroup(AppConstants.INVALID_TOKEN, banks));
                                }
                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new RefGroup(AppConstants.ERROR, banks));
                            }
                        } else {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new RefGroup(AppConstants.ERROR, banks));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new RefGroup(AppConstants.ERROR, new ArrayList<>()));
                }
            }
        } catch (Exception exception) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new RefGroup(AppConstants.ERROR, new ArrayList<>()));
        }
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
