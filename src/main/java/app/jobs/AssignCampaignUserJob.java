/*
 * Sends an encrypted request that assigns a username to a campaign and reports the outcome as a
 * TokenPair event on the default EventBus. Each constructor call raises a class-wide counter and
 * keeps the new value, and onRun does nothing unless this job holds the latest value, so when
 * several are created only the newest sends. The JSON body is encrypted with CryptoUtils, posted
 * as text/plain with the stored access token, and the reply is decrypted before it is examined.
 * Exceptions raised inside onRun are caught and turned into an ERROR TokenPair instead of
 * propagating to the job queue.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.CryptoUtils;
import app.events.TokenPair;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

public class AssignCampaignUserJob extends BaseJob {

    private static final String TAG = "AssignCampaignUserJob";

    /**
     * Shared by every instance in the process and starting at 0. A value of 0 means no job of this
     * class has been constructed in this process, and the guard in onRun lets the job run in that
     * case.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * The counter value taken at construction. For example, three jobs built in a row get 1, 2 and
     * 3, and only jobId 3 passes the check while the counter stays at 3.
     */
    private final int jobId;

    private final String charityId;
    private final String username;

    /**
     * Incremented once per onRun call on this instance.
     */
    private int attemptCount;


    public AssignCampaignUserJob(String campaignId, String userToAssign) {
        jobId = instanceCounter.incrementAndGet();
        charityId = campaignId;
        username = userToAssign;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type does its work
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            return;
        }

        attemptCount++;
        try {
            // A new client is built on each run, with 120-second connect, write and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = prefs.getString(DEVICE_ID, "");

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            String url = BASE_URL + POST_ASSIGN_CAMPAIGN_USER_ADMIN;

            JSONObject jObjData = new JSONObject();
            jObjData.put("charityId", charityId);
            jObjData.put("username", username);
            // The plain JSON, for example {"charityId":"c1","username":"u1"}, is encrypted and
            // only the ciphertext is sent as the request body.
            String encPayload = CryptoUtils.encrypt(jObjData.toString());
            RequestBody requestBody = RequestBody.create(mediaType, encPayload);

            // The header carries the stored access token as it is, or an empty string if none is
            // stored.
            Request assignUserRequest = new Request.Builder()
                    .addHeader(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(url)
                    .build();

            // execute() blocks the job thread until the reply arrives or a timeout fires, and the
            // whole body is read into a string before it is decrypted.
            String encResponse = client.newCall(assignUserRequest).execute().body().string();
            String response = CryptoUtils.decrypt(encResponse);

            if (response != null) {
                // This substring test runs before JSON parsing, so an outage reply that is not
                // JSON still ends as ERROR.
                if (response.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new TokenPair(ERROR, null));
                    return;
                }

                try {
                    JSONObject jObjResult = new JSONObject(response);
                    // A status equal to SUCCESS, ignoring case, wins. Otherwise a non-null "data"
                    // value becomes the error message, so {"status":"failed","data":"User exists"}
                    // posts ERROR with "User exists".
                    if (jObjResult.has("status") && jObjResult.getString("status").equalsIgnoreCase(SUCCESS)) {
                        EventBus.getDefault().post(new TokenPair(SUCCESS, null));
                    }
                    else if (jObjResult.has("data") && !jObjResult.isNull("data")) {
                        EventBus.getDefault().post(new TokenPair(ERROR, jObjResult.getString("data")));
                    }
                    else {
                        EventBus.getDefault().post(new TokenPair(ERROR, null));
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new TokenPair(ERROR, null));
                }
            }
            else {
                EventBus.getDefault().post(new TokenPair(ERROR, null));
            }
        }
        catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new TokenPair(ERROR, null));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new TokenPair(ERROR, null));
        }
    }


    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int retryCount) {
        return null;
    }
}
