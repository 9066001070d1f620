/*
 * Fetches the top-up fee table, caches it in shared preferences and announces the outcome with a
 * PbTopupFeesEvent. Unlike the other jobs here, the reply is parsed as plain JSON without
 * CryptoUtils.decrypt. On success the event carries the status and an empty string; failures carry
 * null. An invalid-token reply leads to one refresh and a rerun, and only the newest constructed
 * instance runs.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.events.AuthRefreshCompletedEvent;
import app.events.PbTopupFeesEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.*;

public class PbTopupFeesJob extends BaseJob {

    private final static AtomicInteger runCounter = new AtomicInteger(0);
    /**
     * Each new instance takes the next counter value; when several fee jobs are queued, only the
     * last one built fetches.
     */
    private final int jobSequence = runCounter.incrementAndGet();
    private static final String TAG = "PbTopupFeesJob";
    private int attempts;

    @Override
    public void onAdded() {
        // do nothing
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job runs.
        if (runCounter.get() != 0 && jobSequence != runCounter.get()) {
            return;
        }

        // Incremented on each call, including the rerun after a refresh, so the attempts < 2 test
        // allows a single refresh per instance.
        attempts++;
        OkHttpClient http;
        Request request;
        SharedPreferences sharedPref;

        try {
            http = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            sharedPref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sharedPref.edit();

            String URL = BASE_URL + GET_PB_TOPUP_FEES;

            SharedPreferences.Editor prefsEditor = sharedPref.edit();

            request = new Request.Builder()
                    .addHeader(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(URL)
                    .build();

            // The raw body is used as is; a network error or a missing body throws into the outer
            // catch, which posts ERROR.
            String result = http.newCall(request).execute().body().string();

            if (result != null) {
                if (!result.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                            String status = jsonObject.getString("status");

                            JSONArray feesArray = jsonObject.getJSONArray("data");
                            // The array is stored whole as JSON text and replaces any earlier
                            // cache; readers must parse it back into a JSONArray.
                            prefsEditor.putString("PB_TOPUP_FEES_ARRAY", feesArray.toString());
                            // commit writes synchronously, so the new table is saved before the
                            // event below is posted and a listener that reads the preference sees
                            // it.
                            prefsEditor.commit();

                            EventBus.getDefault().post(new PbTopupFeesEvent(status, ""));
                        } else if (jsonObject.has("error")) {
                            String error = jsonObject.getString("error");
                            if (error.equalsIgnoreCase(INVALID_TOKEN)) {
                                if (attempts < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                        // The rerun repeats the request and posts its own event;
                                        // nothing more is posted on this path afterwards.
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new PbTopupFeesEvent(INVALID_TOKEN, null));
                                    }
                                } else {
                                    EventBus.getDefault().post(new PbTopupFeesEvent(ERROR, null));
                                }
                            } else {
                                EventBus.getDefault().post(new PbTopupFeesEvent(ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new PbTopupFeesEvent(ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new PbTopupFeesEvent(ERROR, null));
                    }
                } else {
                    // Found by a substring test on the raw body before parsing, so it takes
                    // precedence over any JSON content.
                    EventBus.getDefault().post(new PbTopupFeesEvent(TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new PbTopupFeesEvent(ERROR, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new PbTopupFeesEvent(ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // do nothing
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception, so this hook can only receive non-Exception throwables.
        return null;
    }
}
