/*
 * Fetches the user record from the GET_PB_USER_DATA endpoint with an authorized GET, decrypts the
 * reply and posts a KeyValue event. A SUCCESS reply posts its status and the data object rendered
 * as a JSON string; failures post ERROR, INVALID_TOKEN or TEMPORARILY_UNAVAILABLE, some carrying
 * the server's data text. Only the latest constructed instance sends, and an invalid-token reply
 * leads to one token refresh and a nested rerun, limited by retryCount.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.KeyValue;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.GET_PB_USER_DATA;
import static app.config.AppConstants.INVALID_TOKEN;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

/*
    Fetch pb user details
 */
public class FetchPbUserDataJob extends BaseJob {
    /**
     * Compared with runCounter in onRun; after three constructions only the instance holding 3
     * sends.
     */
    private final int jobRunId;
    private int retryCount;

    private static final String TAG = "FetchPbUserDataJob";
    private static final AtomicInteger runCounter = new AtomicInteger(0);

    public FetchPbUserDataJob() {
        super();
        // Required i run always only the latest job, previous pending jobs will be ignored
        jobRunId = runCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Run only the latest job, ignore previous pending jobs
        if (runCounter.get() != 0 && jobRunId != runCounter.get()) return;
        retryCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS).build();

            SharedPreferences settings = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            settings.edit();

            // set url
            String mUrl = BASE_URL + GET_PB_USER_DATA;
            settings.edit();
            // Read afresh on every entry to onRun, so the nested rerun picks up the token stored
            // by then; a missing token gives an empty string.
            String accessToken = settings.getString(ACCESS_TOKEN, "");

            Request httpRequest = new Request.Builder()
                    .addHeader(AUTHORIZATION, accessToken)
                    .get().url(mUrl).build();

            String responseString = client.newCall(httpRequest).execute().body().string();
            // decrypt gets the raw body whatever the HTTP status; a null result posts
            // KeyValue(ERROR, null) at the outer else.
            responseString = CryptoUtils.decrypt(responseString);

            // check whether response not null
            if (responseString != null) {
                //check if response is temporarily unavailable
                if (!responseString.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        //get status
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                            String status = jsonObject.getString("status");
                            // getJSONObject throws when data is missing, null or not an object, so
                            // such a success reply ends in the catch as KeyValue(ERROR, null).
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            // Subscribers receive the data as text and have to parse it again.
                            EventBus.getDefault().post(new KeyValue(status, dataObj.toString()));
                        } else {
                            EventBus eventBus = EventBus.getDefault();
                            if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                                // Trace: retryCount is 1 on the first run, so one refresh is
                                // tried; the nested onRun makes it 2, and a second invalid-token
                                // reply posts ERROR.
                                if (retryCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                        // The nested call rechecks the run counter and posts its
                                        // own event; if a newer job exists it returns and nothing
                                        // is posted for this one.
                                        onRun(); // rerun to make action with the new access token
                                    } else {
                                        eventBus.post(new KeyValue(INVALID_TOKEN, null));
                                    }
                                } else {
                                    eventBus.post(new KeyValue(ERROR, null));
                                }
                            } else if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                                // A non-success reply carrying data, such as an error text, passes
                                // that text to subscribers as the value of an ERROR event.
                                eventBus.post(new KeyValue(ERROR, jsonObject.getString("data")));
                            } else {
                                eventBus.post(new KeyValue(ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new KeyValue(ERROR, null));
                    }
                } else {
                    // An unavailable reply gets its own key, so subscribers can tell it from a
                    // failure.
                    EventBus.getDefault().post(new KeyValue(TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new KeyValue(ERROR, null));
            }
        } catch (Exception e) {
            // Network failures, a missing body and anything else thrown outside the inner try end
            // here, without a stack trace.
            EventBus.getDefault().post(new KeyValue(ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
