/*
 * Fetches one page of campaign donors for a charity, optionally filtered by search text, and
 * reports the outcome as a LabeledItems event on the default EventBus. onRun sends a GET request
 * authorized with the stored access token, decrypts the reply with CryptoUtils, turns each element
 * of the "data" array into a Member and posts that list with the server's status. Failure paths
 * post a status such as ERROR, TEMPORARILY_UNAVAILABLE or INVALID_TOKEN with a null list rather
 * than throwing. An invalid-token reply leads to one token refresh through the base class,
 * followed by a second onRun on the same instance.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.LabeledItems;
import app.model3.Member;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.GET_CAMPAIGN_DONORS;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class CampaignDonorsJob extends BaseJob {

    private static final String TAG = "CampaignDonorsJob";

    /**
     * All instances share this counter, and each constructor takes the next value. The newest job
     * therefore holds the highest id, and older jobs stand down in onRun.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    private final int jobId;
    private final int page;
    private final String search;
    private final String charityId;
    /**
     * Counts onRun calls on this instance, including the nested call made after a token refresh.
     * This limits refresh-and-retry to a single round.
     */
    private int attemptCount;

    public CampaignDonorsJob(
            int page,
            String search,
            String charityId
    ) {
        // Ids start at 1, so creating three jobs in one process gives ids 1, 2 and 3.
        this.jobId = idCounter.incrementAndGet();
        this.page = page;
        this.search = search;
        this.charityId = charityId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Skips the request unless this is the most recently constructed CampaignDonorsJob. For
        // example, once jobs 1 and 2 exist, only job 2 runs. The constructor increments first, so
        // the counter is never 0 here once an instance exists.
        if (idCounter.get() != 0 && this.jobId != idCounter.get()) return;
        // Incremented before the request, so the retry check below sees 1 on the first pass and 2
        // after one refresh.
        attemptCount++;
        try {
            String encryptedResult;
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            // The token is read on every run. A rerun after a refresh therefore sends whatever
            // token the preferences hold at that moment, or an empty header if none is stored.
            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // charityId is concatenated without URL encoding, and a null value of either becomes
            // the text "null".
            String url = BASE_URL + GET_CAMPAIGN_DONORS + "?page=" + page + "&charityId=" + charityId + "&search=" + URLEncoder.encode(String.valueOf(search), "UTF-8");

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            // Blocks the job thread for up to the 60-second timeouts. A network failure throws
            // here and reaches the outer catch, which posts ERROR.
            encryptedResult = client.newCall(request).execute().body().string();

            String payload = CryptoUtils.decrypt(encryptedResult);

            // The checks run in order: a null decrypt result first, then a substring match for the
            // unavailable marker, and only then JSON parsing. The marker is therefore recognized
            // even in a reply that is not valid JSON.
            if (payload == null) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledItems(AppConstants.ERROR, null));
            } else if (payload.contains(TEMPORARILY_UNAVAILABLE)) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledItems(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(payload);

                    // The status must be present and equal SUCCESS ignoring case. The posted
                    // status is the server's own text, so its letter case may differ from the
                    // constant.
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String status = jsonObject.getString("status");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        List<Member> members = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // An element that is not a JSON object makes getJSONObject throw. The
                            // whole page is then reported as ERROR by the catch below, with no
                            // partial list.
                            members.add(new Member().parseJson(object));
                        }
                        org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledItems(status, members));
                    } else {
                        // Only an "error" field equal to INVALID_TOKEN, ignoring case, leads to a
                        // refresh. Any other non-success reply posts ERROR.
                        if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // On the first pass attemptCount is 1, so the token is refreshed and
                            // onRun runs again with attemptCount 2. If that pass also gets
                            // INVALID_TOKEN, it posts ERROR instead of refreshing again.
                            if (attemptCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The nested run posts its own event, so this branch posts
                                    // nothing itself. The nested run repeats the newest-job check,
                                    // so it returns silently if a newer job was created meanwhile.
                                    onRun();
                                } else {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledItems(AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledItems(AppConstants.ERROR, null));
                            }
                        } else {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledItems(AppConstants.ERROR, null));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledItems(AppConstants.ERROR, null));
                }
            }
        } catch (Exception exception) {
            // Catches transport, encoding and decryption failures from the outer block, so these
            // end as an ERROR event instead of propagating from onRun.
            org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledItems(AppConstants.ERROR, null));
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
