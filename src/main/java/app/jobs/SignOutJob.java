package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.q_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * This job sends the sign-out request and then wipes this app's shared preferences file.
 */
public class SignOutJob extends BaseJob {
    private static final String TAG = "fb";

    /**
     * The counter is static, shared by all SignOutJob instances. Only the most recently created
     * instance performs the sign-out.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet();

    private final String accessToken;

    /**
     * The access token is passed in rather than read from preferences, because the preferences are
     * cleared during this job.
     */
    public SignOutJob(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public void l() {


    }

    /**
     * Nothing is published and no retry happens. Network or parse failures are only printed.
     */
    @Override
    public void n() throws Throwable {
        // only the most recently created job does the work
        if (sequence != instanceCounter.get()) {
            return;
        }
        try {
            final a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            String url = AppConstants.BASE_URL + AppConstants.POST_SIGNOUT;
            final y_2 JSON = y_2.g("application/json; charset=utf-8");

            // The POST request is sent with an empty body. The server identifies the session only
            // by the Authorization header.
            d0_2 body = d0_2.d(JSON, "");

            SharedPreferences prefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            c0_2.a_2 requestBuilder = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, accessToken)
                    .j(body)
                    .s(url);

            c0_2 request = requestBuilder.b();

            String jsonResult = client.b(request).i().a().E();

            JSONObject jsonObject = new JSONObject(jsonResult);
            // If "status" or "data" is missing, getString throws before the preferences are
            // cleared. In that case the local session stays in place.
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("data");
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(AppConstants.ACCESS_TOKEN);
            prefsEditor.remove(AppConstants.REFRESH_TOKEN);
            // clear() empties the whole file, so the two removals above add nothing further. With
            // this editor, clear is applied before the puts, and no puts follow.
            prefsEditor.clear();
            prefsEditor.commit();
            if (status != null) {
                if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                } else {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void m(int cancelReason, Throwable throwable) {

    }

    @Override
    protected q_2 s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
