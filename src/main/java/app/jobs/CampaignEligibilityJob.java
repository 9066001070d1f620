/*
 * Asks the server whether the user may create a campaign and reports the answer on the EventBus as
 * a FlagLabel, which pairs a boolean with a status string. onRun sends a GET with the stored
 * access token, decrypts the reply with CryptoUtils and maps each outcome, including network and
 * parse failures, to at most one posted FlagLabel. An invalid-token reply triggers one token
 * refresh and a rerun, and only the newest constructed instance does any work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.FlagLabel;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.*;

/**
 * Checks campaign creation eligibility via the GET_CAMPAIGN_CREATION_ELIGIBILITY API.
 * Posts the result as a FlagLabel.
 */
public class CampaignEligibilityJob extends BaseJob {
    private static final String TAG = "CampaignEligibilityJob";
    /**
     * Shared by all instances of this class; each construction bumps it, so it holds the sequence
     * number of the newest instance.
     */
    private final static AtomicInteger runCounter = new AtomicInteger(0);

    /**
     * Captured at construction. Example: three jobs built in a row get 1, 2 and 3; the counter
     * ends at 3, so only the third passes the check in onRun and the first two return without
     * posting anything.
     */
    private final int jobSequence = runCounter.incrementAndGet();

    private int attempts;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor sharedPrefEditor;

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

        // Counts calls to onRun on this instance, including the rerun after a token refresh. The
        // first call sees 1 and may refresh; the rerun sees 2 and posts ERROR if the token is
        // still rejected.
        attempts++;

        try {
            OkHttpClient http = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = BASE_URL + GET_CAMPAIGN_CREATION_ELIGIBILITY;

            sharedPref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sharedPrefEditor = sharedPref.edit();

            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            // A network failure or a reply without a body throws here and reaches the outer catch,
            // which posts false with a null status rather than ERROR.
            String encrypted = http.newCall(request).execute().body().string();
            String result = CryptoUtils.decrypt(encrypted);

            if (result != null) {
                // The substring test runs on the decrypted text before JSON parsing, so this reply
                // is reported as TEMPORARILY_UNAVAILABLE even when it is not valid JSON.
                if (!result.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        if (jsonObject.has("status")) {
                            String status = jsonObject.getString("status");

                            if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                                // A SUCCESS status does not imply eligibility, so listeners must
                                // read the boolean too. If data is missing or not a boolean,
                                // getBoolean throws and the inner catch posts false with a null
                                // status.
                                boolean eligible = jsonObject.getBoolean("data");
                                EventBus.getDefault().post(new FlagLabel(eligible, SUCCESS));
                            } else {
                                EventBus.getDefault().post(new FlagLabel(false, ERROR));
                            }
                        } else if (jsonObject.has("error")) {
                            String error = jsonObject.getString("error");

                            if (error.equalsIgnoreCase(INVALID_TOKEN)) {
                                if (attempts < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                        // The rerun repeats the request with the refreshed token
                                        // and posts its own result; if a newer instance was built
                                        // meanwhile, it returns without posting.
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new FlagLabel(false, INVALID_TOKEN));
                                    }
                                } else {
                                    EventBus.getDefault().post(new FlagLabel(false, ERROR));
                                }
                            } else {
                                EventBus.getDefault().post(new FlagLabel(false, ERROR));
                            }
                        } else {
                            EventBus.getDefault().post(new FlagLabel(false, ERROR));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new FlagLabel(false, null));
                    }
                } else {
                    EventBus.getDefault().post(new FlagLabel(false, TEMPORARILY_UNAVAILABLE));
                }
            } else {
                EventBus.getDefault().post(new FlagLabel(false, ERROR));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new FlagLabel(false, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // do nothing
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so only non-Exception throwables can reach this
        // hook.
        return null;
    }
}
