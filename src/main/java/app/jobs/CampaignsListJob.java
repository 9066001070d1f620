/*
 * Fetches one page of Fundraiser records, optionally filtered by a search term, and reports the
 * outcome on the default EventBus as a NamedTagList tagged with a status string. onRun sends a GET
 * carrying the stored access token, decrypts the body, then branches. A null body or any failure
 * gives ERROR, the unavailable marker gives TEMPORARILY_UNAVAILABLE, and a success status gives
 * the parsed list. An INVALID_TOKEN error triggers one token refresh and a rerun of the same job.
 * A static counter shared by all instances makes older, not-yet-run jobs return without posting
 * anything.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedTagList;
import app.model3.Fundraiser;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.GET_CAMPAIGNS_LIST;
import static app.config.AppConstants.INVALID_TOKEN;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class CampaignsListJob extends BaseJob {

    private static final String TAG = CampaignsListJob.class.getSimpleName();
    /**
     * Shared by every instance of this class; each construction bumps it, so its value is the
     * ticket of the newest job created so far.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Taken at construction, not when the job runs: with jobs A (ticket 1) and B (ticket 2)
     * queued, A finds the counter at 2 and exits.
     */
    private final int jobTicket = requestCounter.incrementAndGet();

    private final String search;
    private final int pageNo;

    /**
     * Counts onRun calls on this instance, including the rerun after a token refresh, which limits
     * the refresh branch to one attempt.
     */
    private int retries;

    public CampaignsListJob(int pageNo, String search) {
        this.pageNo = pageNo;
        this.search = search;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // only the most recently created job of this type does any work
        if (requestCounter.get() != 0 && jobTicket != requestCounter.get()) {
            // A superseded job posts no event at all, so subscribers hear only from the newest
            // one.
            return;
        }

        retries++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // The search text is URL-encoded before it is appended; null is sent as an empty term.
            String url = BASE_URL + GET_CAMPAIGNS_LIST + pageNo + "&search="
                    + (search == null ? "" : java.net.URLEncoder.encode(search, "UTF-8"));

            String authToken = sharedPreferences.getString(ACCESS_TOKEN, "");

            // Runs synchronously on the job's thread, and a timeout or I/O failure throws to the
            // outer catch.
            String encResult = client
                    .newCall(new Request.Builder()
                            .addHeader(AUTHORIZATION, authToken)
                            .get()
                            .url(url)
                            .build()).execute().body().string();

            String result = CryptoUtils.decrypt(encResult);

            if (result == null) {

                EventBus.getDefault().post(new NamedTagList(ERROR, null));
                return;
            }

            // Matched anywhere in the decrypted text before any JSON parsing.
            if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new NamedTagList(TEMPORARILY_UNAVAILABLE, null));

                return;
            }

            try {
                JSONObject rootObject = new JSONObject(result);

                if (rootObject.has("status") && rootObject.getString("status").equalsIgnoreCase(SUCCESS)) {

                    String status = rootObject.getString("status");

                    JSONArray array = rootObject.getJSONArray("data");

                    List<Fundraiser> fundraisers = new ArrayList<>();

                    // An empty data array posts an empty list, while a missing data key or a
                    // non-object element throws into the catch below and posts ERROR.
                    for (int i = 0; i < array.length(); i++) {

                        JSONObject object = array.getJSONObject(i);

                        Fundraiser fundraiser = new Fundraiser().parseJson(object);

                        fundraisers.add(fundraiser);
                    }

                    EventBus.getDefault().post(new NamedTagList(status, fundraisers));

                } else if (rootObject.has("error") && rootObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {

                    // Trace: the first pass has retries 1, so a refresh is tried and onRun runs
                    // again with retries 2; if the token is still rejected there, ERROR is posted.
                    if (retries < 2) {

                        // refresh the access token and run again
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {

                            // The rerun repeats the ticket check, so if a newer job was created
                            // meanwhile it returns without posting.
                            onRun();
                        } else {

                            EventBus.getDefault().post(new NamedTagList(INVALID_TOKEN, null));
                        }
                    } else {

                        EventBus.getDefault().post(new NamedTagList(ERROR, null));
                    }
                } else {

                    EventBus.getDefault().post(new NamedTagList(ERROR, null));
                }
            } catch (Exception e) {
                e.printStackTrace();

                EventBus.getDefault().post(new NamedTagList(ERROR, null));
            }

        } catch (Exception e) {

            // Network, decryption and header failures land here and post ERROR without printing a
            // stack trace.
            EventBus.getDefault().post(new NamedTagList(ERROR, null));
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
