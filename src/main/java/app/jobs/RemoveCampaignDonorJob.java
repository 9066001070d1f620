/*
 * Asks the server to remove a donor from a charity campaign: it builds a JSON object from the
 * charity id and username, encrypts it, posts it with the stored access token and decrypts the
 * reply. The outcome reaches listeners as a TokenPair on the default EventBus. That pair holds
 * SUCCESS with no message, or ERROR with the server's data text when the reply carries one. There
 * is no token refresh here: an invalid-token reply falls into the ERROR branch, and a
 * temporarily-unavailable reply is also reported as ERROR. Only the newest instance, by the shared
 * static counter, sends the request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TokenPair;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class RemoveCampaignDonorJob extends BaseJob {

    private static final String TAG = "RemoveCampaignDonorJob";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int instanceId;
    private int retryCount;

    private final String charityId;
    private final String username;


    /**
     * Both values are kept as given and put into the request body unchanged under the keys
     * charityId and username.
     */
    public RemoveCampaignDonorJob(String charityId, String username) {
        instanceId = instanceCounter.incrementAndGet();
        this.charityId=charityId;
        this.username=username;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance of this job does the request
        if(instanceCounter.get() != 0 && instanceId != instanceCounter.get()){
            return;
        }
        retryCount++;

        try {

            // Timeouts here are 120 seconds each, twice the 60 used by the other jobs.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .build();
            Context context = getApplicationContext();
            SharedPreferences mPreferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String mDeviceId = mPreferences.getString(AppConstants.DEVICE_ID, "");


            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");

            String api = AppConstants.BASE_URL + AppConstants.POST_REMOVE_CAMPAIGN_DONOR;


            JSONObject requestBody=new JSONObject();
            requestBody.put("charityId", charityId);
            requestBody.put("username", username);


            String requestString = CryptoUtils.encrypt(requestBody.toString());
            RequestBody mRequestBody = RequestBody.create(MEDIA_TYPE, requestString);


            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, mPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(mRequestBody)
                    .url(api)
                    .build();
            // Decryption is applied straight to the raw body; the null test below routes a null
            // result to an ERROR event instead of the parsing step.
            String responseString = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            if (responseString != null) {
                // Unlike the other jobs, finding the temporarily-unavailable marker posts a plain
                // ERROR, so listeners see it as any other failure.
                if(!responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {

                        JSONObject jsonObject = new JSONObject(responseString);
                        if(jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            TokenPair r = new TokenPair(AppConstants.SUCCESS, null);
                            EventBus.getDefault().post(r);
                        } else {
                            // When the failure reply has a non-null data field, its text is passed
                            // on as the message. For example, a status other than SUCCESS with
                            // data "x" posts TokenPair(ERROR, "x").
                            if(jsonObject.has("data") && !jsonObject.isNull("data")) {
                                String data = jsonObject.getString("data");

                                TokenPair r = new TokenPair(AppConstants.ERROR,   data);
                                EventBus.getDefault().post(r);

                            }else{
                                TokenPair r = new TokenPair(AppConstants.ERROR,   null);
                                EventBus.getDefault().post(r);
                            }
                        }

                    } catch (Exception e) {
                        // A reply that is not valid JSON ends here and is reported as ERROR with
                        // no message.
                        e.printStackTrace();
                        TokenPair r = new TokenPair(AppConstants.ERROR,   null);
                        EventBus.getDefault().post(r);
                    }
                }else {
                    TokenPair r = new TokenPair(AppConstants.ERROR,   null);
                    EventBus.getDefault().post(r);
                }
            } else {
                TokenPair r = new TokenPair(AppConstants.ERROR,   null);
                EventBus.getDefault().post(r);
            }

        }catch (SocketTimeoutException e){
            // Timeouts and any other failure post the same ERROR pair with a null message, so
            // listeners cannot tell them apart from a server-side error.
            e.printStackTrace();
            TokenPair r = new TokenPair(AppConstants.ERROR,   null);
            EventBus.getDefault().post(r);

        }

        catch (Exception e){
            e.printStackTrace();

            TokenPair r = new TokenPair(AppConstants.ERROR,  null);
            EventBus.getDefault().post(r);

        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
