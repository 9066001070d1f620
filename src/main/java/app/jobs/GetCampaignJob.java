/*
 * Fetches a campaign by its unique id with an authorised GET, decrypts the reply, and posts the
 * outcome on EventBus as a NamedBody carrying a status and, on success, the "data" object. A
 * static counter gives each instance a ticket, so only the newest instance runs the request. An
 * INVALID_TOKEN reply triggers one token refresh through refreshAuthToken followed by a recursive
 * onRun. runCount limits this to a single retry, and any exception is reported as ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedBody;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetCampaignJob extends BaseJob {

    private static final String TAG = "GetCampaignJob";
    private final String uniqueId;
    private int runCount;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int ticket = instanceCounter.incrementAndGet();

    public GetCampaignJob(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this kind does the request
        if (instanceCounter.get() != 0 && ticket != instanceCounter.get()) {
            return;
        }
        runCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            // The id is appended straight after the path constant; no separator or encoding is
            // added here.
            String MAIN_URL = AppConstants.BASE_URL + AppConstants.GET_CAMPAIGN_FROM_UNIQUE_ID + uniqueId;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            //token from shared preferences
            String authToken = sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "");
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, authToken)
                    .get()
                    .url(MAIN_URL)
                    .build();
            Response response = client.newCall(request).execute();
            String encryptedResult = response.body().string();
            String result = CryptoUtils.decrypt(encryptedResult);
            // The marker check runs on the decrypted text before JSON parsing, so such a reply
            // posts TEMPORARILY_UNAVAILABLE without being parsed. A null decrypt result makes
            // contains throw, and the catch turns that into ERROR.
            if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject response_obj = new JSONObject(result);
                if (response_obj.has("status") && response_obj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    String status = response_obj.getString("status");
                    JSONObject data_obj = response_obj.getJSONObject("data");
                    EventBus.getDefault().post(new NamedBody(status, data_obj));
                } else {
                    if (response_obj.has("error") && response_obj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // runCount is 1 on the first pass and 2 on the recursive retry, so a
                        // second INVALID_TOKEN reply gives ERROR instead of refreshing again.
                        if (runCount < 2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // The retry re-enters onRun, which repeats the ticket check; if a
                                // newer job was created in the meantime, the retry returns and
                                // this job posts nothing.
                                onRun();
                            } else {
                                EventBus.getDefault().post(new NamedBody(AppConstants.INVALID_TOKEN, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NamedBody(AppConstants.ERROR, null));
                        }
                    } else {
                        EventBus.getDefault().post(new NamedBody(AppConstants.ERROR, null));
                    }
                }
            } else {
                EventBus.getDefault().post(new NamedBody(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new NamedBody(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Exceptions inside onRun are already turned into NamedBody events, so this hook only sees
        // throwables that escape those catches.
        return null;
    }
}
