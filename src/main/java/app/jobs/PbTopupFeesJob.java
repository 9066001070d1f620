package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.q_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.events.PbTopupFeesEvent;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import static app.config.AppConstants.*;

public class PbTopupFeesJob extends BaseJob {

    private final static AtomicInteger runCounter = new AtomicInteger(0);
    private final int jobSequence = runCounter.incrementAndGet();
    private static final String TAG = "u3";
    private int attempts;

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
        a0_2 http;
        c0_2 request;
        SharedPreferences sharedPref;

        try {
            http = new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            sharedPref = b().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sharedPref.edit();

            String URL = BASE_URL + GET_PB_TOPUP_FEES;

            SharedPreferences.Editor prefsEditor = sharedPref.edit();

            request = new c0_2.a_2()
                    .a(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .d()
                    .s(URL)
                    .b();

            String result = http.b(request).i().a().E();

            if (result != null) {
                if (!result.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                            String status = jsonObject.getString("status");

                            JSONArray feesArray = jsonObject.getJSONArray("data");
                            prefsEditor.putString("PB_TOPUP_FEES_ARRAY", feesArray.toString());
                            prefsEditor.commit();

                            c_2.c().l(new PbTopupFeesEvent(status, ""));
                        } else if (jsonObject.has("error")) {
                            String error = jsonObject.getString("error");
                            if (error.equalsIgnoreCase(INVALID_TOKEN)) {
                                if (attempts < 2) {
                                    if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(SUCCESS)) {
                                        n();
                                    } else {
                                        c_2.c().l(new PbTopupFeesEvent(INVALID_TOKEN, null));
                                    }
                                } else {
                                    c_2.c().l(new PbTopupFeesEvent(ERROR, null));
                                }
                            } else {
                                c_2.c().l(new PbTopupFeesEvent(ERROR, null));
                            }
                        } else {
                            c_2.c().l(new PbTopupFeesEvent(ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        c_2.c().l(new PbTopupFeesEvent(ERROR, null));
                    }
                } else {
                    c_2.c().l(new PbTopupFeesEvent(TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                c_2.c().l(new PbTopupFeesEvent(ERROR, null));
            }
        } catch (Exception e) {
            c_2.c().l(new PbTopupFeesEvent(ERROR, null));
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
