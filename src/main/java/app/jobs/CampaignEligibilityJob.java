package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.q_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.CryptoUtils;
import app.events.FlagLabel;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import static app.config.AppConstants.*;

/**
 * Checks campaign creation eligibility via the GET_CAMPAIGN_CREATION_ELIGIBILITY API.
 * Posts the result as a FlagLabel.
 */
public class CampaignEligibilityJob extends BaseJob {
    private static final String TAG = "u0";
    private final static AtomicInteger runCounter = new AtomicInteger(0);

    private final int jobSequence = runCounter.incrementAndGet();

    private int attempts;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor sharedPrefEditor;

    @Override
    public void l() {
        // do nothing
    }

    @Override
    public void n() throws Throwable {
        // Only the most recently created instance of this job runs.
        if (jobSequence != runCounter.get()) {
            return;
        }

        attempts++;

        try {
            a0_2 http = new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            String url = BASE_URL + GET_CAMPAIGN_CREATION_ELIGIBILITY;

            sharedPref = b().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sharedPrefEditor = sharedPref.edit();

            c0_2 request = new c0_2.a_2()
                    .a(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();

            String encrypted = http.b(request).i().a().E();
            String result = CryptoUtils.decrypt(encrypted);

            if (result != null) {
                if (!result.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        if (jsonObject.has("status")) {
                            String status = jsonObject.getString("status");

                            if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                                boolean eligible = jsonObject.getBoolean("data");
                                c_2.c().l(new FlagLabel(eligible, SUCCESS));
                            } else {
                                c_2.c().l(new FlagLabel(false, ERROR));
                            }
                        } else if (jsonObject.has("error")) {
                            String error = jsonObject.getString("error");

                            if (error.equalsIgnoreCase(INVALID_TOKEN)) {
                                if (attempts < 2) {
                                    if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(SUCCESS)) {
                                        n();
                                    } else {
                                        c_2.c().l(new FlagLabel(false, INVALID_TOKEN));
                                    }
                                } else {
                                    c_2.c().l(new FlagLabel(false, ERROR));
                                }
                            } else {
                                c_2.c().l(new FlagLabel(false, ERROR));
                            }
                        } else {
                            c_2.c().l(new FlagLabel(false, ERROR));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        c_2.c().l(new FlagLabel(false, null));
                    }
                } else {
                    c_2.c().l(new FlagLabel(false, ERROR));
                }
            } else {
                c_2.c().l(new FlagLabel(false, TEMPORARILY_UNAVAILABLE));
            }
        } catch (Exception e) {
            c_2.c().l(new FlagLabel(false, null));
        }
    }

    @Override
    protected void m(int cancelReason, Throwable throwable) {
        // do nothing
    }

    @Override
    protected q_2 s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
