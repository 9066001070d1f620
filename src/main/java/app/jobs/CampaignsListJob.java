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
import app.events.NamedTagList;
import app.model3.Fundraiser;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.GET_CAMPAIGNS_LIST;
import static app.config.AppConstants.INVALID_TOKEN;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

/**
 * Fetches one page of fundraisers matching a search term and posts a NamedTagList.
 */
public class CampaignsListJob extends BaseJob {

    private static final String TAG = CampaignsListJob.class.getSimpleName();
    /**
     * Each instance takes a ticket at construction; only the holder of the latest ticket proceeds
     * in onRun.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int jobTicket = requestCounter.incrementAndGet();

    private final String search;
    private final int pageNo;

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
        if (jobTicket != requestCounter.get()) {
            return;
        }

        // Bounds the token-refresh recursion below to one extra run.
        retries++;

        try {
            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // The search text is appended without encoding, so spaces or '&' alter the query; null
            // is appended as the string form of null.
            String url = BASE_URL + GET_CAMPAIGNS_LIST + pageNo + "&search=" + search;

            String authToken = sharedPreferences.getString(ACCESS_TOKEN, "");

            String encResult = client
                    .b(new c0_2.a_2()
                            .a(AUTHORIZATION, authToken)
                            .d()
                            .s(url)
                            .b()).i().a().E();

            // The response body is encrypted; a null from decrypt is reported as ERROR just below.
            String result = CryptoUtils.decrypt(encResult);

            if (result == null) {

                c_2.c().l(new NamedTagList(ERROR, null));
                return;
            }

            // Checked before parsing, so a body holding the marker is never treated as JSON.
            if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                c_2.c().l(new NamedTagList(TEMPORARILY_UNAVAILABLE, null));

                return;
            }

            try {
                JSONObject rootObject = new JSONObject(result);

                if (rootObject.has("status") && rootObject.getString("status").equalsIgnoreCase(SUCCESS)) {

                    String status = rootObject.getString("status");

                    JSONArray array = rootObject.getJSONArray("data");

                    List<Fundraiser> fundraisers = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject object = array.getJSONObject(i);

                        // Parsing of each item is delegated; an exception there fails the whole
                        // page with ERROR.
                        Fundraiser fundraiser = new Fundraiser().parseJson(object);

                        fundraisers.add(fundraiser);
                    }

                    c_2.c().l(new NamedTagList(status, fundraisers));

                } else if (rootObject.has("error") && rootObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {

                    // Allows one refresh-and-rerun; a second invalid token posts ERROR.
                    if (retries < 2) {

                        // refresh the access token and run again
                        if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(SUCCESS)) {

                            // Recursive re-run; if a newer job exists by then, nothing is posted.
                            onRun();
                        } else {

                            c_2.c().l(new NamedTagList(INVALID_TOKEN, null));
                        }
                    } else {

                        c_2.c().l(new NamedTagList(ERROR, null));
                    }
                } else {

                    c_2.c().l(new NamedTagList(ERROR, null));
                }
            } catch (Exception e) {
                e.printStackTrace();

                c_2.c().l(new NamedTagList(ERROR, null));
            }

        } catch (Exception e) {

            c_2.c().l(new NamedTagList(ERROR, null));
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
