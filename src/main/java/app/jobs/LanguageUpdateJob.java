package app.jobs;

import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.i_2;
import com.birbit.android.jobqueue.o_2;
import com.birbit.android.jobqueue.q_2;

import app.config.AppConstants;
import app.events.JsonObjectLabel;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Sends the chosen language to the server as plain JSON, unlike the other jobs, and reports the
 * status through a JsonObjectLabel event.
 */
public class LanguageUpdateJob extends i_2 {
    private static final String TAG = "ib";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final String language;
    private final int jobId;

    public LanguageUpdateJob(String language) {
        // This job configures its own queue parameters, priority 1, through the job queue builder
        // instead of extending BaseJob.
        super(new o_2(1).i().h());
        this.jobId = instanceCounter.incrementAndGet();
        this.language = language;
    }

    @Override
    public void n() throws Throwable {

        // Only the most recently created job of this type does any work.
        if (jobId != instanceCounter.get()) {
            return;
        }

        try {

            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            String url = AppConstants.BASE_URL + AppConstants.UPDATE_LANGUAGE_API;

            SharedPreferences prefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, 0);

            y_2 mediaType = y_2.g("application/json; charset=utf-8");

            // The JSON is built by joining strings, so a quote or backslash in the language would
            // make the body invalid. Expected values are short codes such as "en".
            String json = "{\"language\":\"" + this.language + "\"}";

            Log.d(TAG, "UPDATE_LANGUAGE_API url: " + url);
            Log.d(TAG, "UPDATE_LANGUAGE_API json: " + json);

            d0_2 body = d0_2.d(mediaType, json);

            c0_2 request = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .k(body)
                    .s(url)
                    .b();

            // The response here is not decrypted, and a null body throws, which ends up posting
            // ERROR.
            String strResponse = client.b(request).i().a().E();

            Log.d(TAG, "UPDATE_LANGUAGE_API result: " + strResponse);

            if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                try {

                    JSONObject mainJsonObject = new JSONObject(strResponse);
                    String status = mainJsonObject.getString("status");

                    // Both branches post the same event with the raw status, so the listener
                    // decides what success means.
                    if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                        c_2.c().l(new JsonObjectLabel(null, status));
                    } else {
                        c_2.c().l(new JsonObjectLabel(null, status));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    c_2.c().l(new JsonObjectLabel(null, AppConstants.ERROR));
                }

            } else {

                // The unavailable case is reported by its own label and not as ERROR.
                c_2.c().l(new JsonObjectLabel(null, AppConstants.TEMPORARILY_UNAVAILABLE));
            }

        } catch (Exception e) {

            c_2.c().l(new JsonObjectLabel(null, AppConstants.ERROR));
        }
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    protected q_2 s(Throwable throwable, int i, int i1) {
        return null;
    }
}
