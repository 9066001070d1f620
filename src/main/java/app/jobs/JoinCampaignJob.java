/*
 * Sends a request to join a charity campaign under a chosen display name and reports the outcome
 * as a TextPairC event on the default EventBus. The charityId and displayName are packed into
 * JSON, the whole text is encrypted with CryptoUtils and sent as a text/plain POST with the stored
 * access token, and the reply is decrypted before its status is read. As in the other jobs, only
 * the newest instance runs. The event carries SUCCESS with no text, or ERROR with the server's
 * message when one is given.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TextPairC;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class JoinCampaignJob extends BaseJob {

    private static final String TAG = "JoinCampaignJob";
    private static final AtomicInteger sCounter = new AtomicInteger(0);
    private final String charityId, displayName;
    private final int jobId;


    public JoinCampaignJob(String _charityId, String _displayName) {

        jobId = sCounter.incrementAndGet();
        charityId = _charityId;
        displayName = _displayName;
    }

    @Override
    public void onAdded() {
    }


    @Override
    public void onRun() throws Throwable {

        // Passes only for the most recently constructed instance; older ones return without
        // posting anything.
        if (sCounter.get() != 0 && jobId != sCounter.get()) {
            return;
        }
        attempts++;

        try {
            // Each timeout phase here is 120 seconds, twice the 60 seconds used by
            // FetchFavoritesJob and UpdateProfileJob.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(120L, TimeUnit.SECONDS).writeTimeout(120L, TimeUnit.SECONDS).readTimeout(120L, TimeUnit.SECONDS).build();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");

            String url= AppConstants.BASE_URL+AppConstants.POST_REQUEST_TO_JOIN_CAMPAIGN;

            JSONObject reqJson=new JSONObject();
            reqJson.put("charityId",charityId);
            reqJson.put("displayName",displayName);

            String payload=reqJson.toString();
            // The body is the encrypted string as a whole, sent under the text/plain media type
            // parsed above.
            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(payload));

            String responseStr = client.newCall(new Request.Builder().addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "")).post(body).url(url).build()).execute().body().string();
            responseStr=CryptoUtils.decrypt(responseStr);


            // A null decrypt result and a temporarily-unavailable reply both return early with
            // ERROR, before any JSON parsing.
            if (responseStr == null) {

                EventBus.getDefault().post(new TextPairC(AppConstants.ERROR, null));
                return;
            }

            if (responseStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                EventBus.getDefault().post(new TextPairC(AppConstants.ERROR, null));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(responseStr);
                // Unlike FetchFavoritesJob there is no token refresh here; an invalid-token reply
                // ends in the else branch as ERROR.
                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                    EventBus.getDefault().post(new TextPairC(AppConstants.SUCCESS, null));
                }
                else {

                    // The server's message is passed on only when the key exists and is not JSON
                    // null, e.g. {"status":"fail","message":"Already joined"} gives ERROR with
                    // that text.
                    if(jsonObject.has("message") && !jsonObject.isNull("message"))
                        EventBus.getDefault().post(new TextPairC(AppConstants.ERROR, jsonObject.getString("message")));
                    else EventBus.getDefault().post(new TextPairC(AppConstants.ERROR, null));
                }
            }
            catch (Exception e) {

                e.printStackTrace();
                EventBus.getDefault().post(new TextPairC(AppConstants.ERROR, null));
            }
        }
        catch (SocketTimeoutException timeout) {

            // A timeout is reported exactly like any other exception, as ERROR with no message.
            timeout.printStackTrace();
            EventBus.getDefault().post(new TextPairC(AppConstants.ERROR, null));
        }
        catch (Exception e) {

            e.printStackTrace();
            EventBus.getDefault().post(new TextPairC(AppConstants.ERROR, null));
        }
    }

    private int attempts;

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        return null;
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {
    }
}
