package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.RefGroup;
import app.model.Bank;

import com.birbit.android.jobqueue.RetryConstraint;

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

/**
 * Loads a page of banks and posts them as a RefGroup; every path posts a non-null list, empty on
 * failure.
 */
public class JustPayBanksJob extends BaseJob {

    private static final String TAG = "x2";

    /**
     * Only the most recently constructed JustPayBanksJob runs.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    private final int jobId;
    private final int page;
    private final String search;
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
    public void l() {
    }

    @Override
    public void n() throws Throwable {
        if (this.jobId != idCounter.get()) return;
        attemptCount++;
        try {
            wg.a0_2 client = new wg.a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();
            String url;

            // The search text is appended unencoded; a null search is sent as "null".
            url = BASE_URL + GET_JUST_PAY_BANKS + "?page=" + page + "&search=" + search;

            SharedPreferences preferences = b().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            wg.c0_2 request = new wg.c0_2.a_2()
                    .a(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();

            // The response is parsed as plain JSON with no decryption step.
            String result = client.b(request).i().a().E();

            if (result == null) {
                th.c_2.c().l(new RefGroup(AppConstants.ERROR, new ArrayList<>()));
            } else if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                th.c_2.c().l(new RefGroup(AppConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<>()));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Created before the status check so every error branch below can post an
                    // empty, non-null list.
                    ArrayList<Bank> banks = new ArrayList<>();

                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String status = jsonObject.getString("status");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // One bad entry aborts the loop; the catch then posts ERROR with a new
                            // empty list.
                            banks.add(new Bank().parseJson(object));
                        }
                        th.c_2.c().l(new RefGroup(status, banks));
                    } else {
                        if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // One refresh-and-retry per instance; the self-call raises
                            // attemptCount to 2.
                            if (attemptCount < 2) {
                                // Each reference to the refresh here makes its own call, so one
                                // check can trigger two refreshes.
                                if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    n();
                                } else {
                                    th.c_2.c().l(new RefGroup(AppConstants.INVALID_TOKEN, banks));
                                }
                            } else {
                                th.c_2.c().l(new RefGroup(AppConstants.ERROR, banks));
                            }
                        } else {
                            th.c_2.c().l(new RefGroup(AppConstants.ERROR, banks));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    th.c_2.c().l(new RefGroup(AppConstants.ERROR, new ArrayList<>()));
                }
            }
        } catch (Exception exception) {
            th.c_2.c().l(new RefGroup(AppConstants.ERROR, new ArrayList<>()));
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
