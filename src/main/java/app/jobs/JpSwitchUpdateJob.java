/*
 * Posts an empty body with the stored access token to the JP switch update endpoint, decrypts the
 * reply and reports the result as a TokenBox event on the default EventBus. A static counter lets
 * only the newest instance send, and older instances return without posting anything. On an
 * invalid-token reply it calls refreshAuthToken from BaseJob and reruns itself on the same
 * instance, with retryCount allowing one refresh. Apart from the refresh-and-rerun path, which
 * leaves posting to the nested run, each path posts one TokenBox carrying the success status,
 * INVALID_TOKEN, TEMPORARILY_UNAVAILABLE or ERROR.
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
import app.events.TokenBox;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class JpSwitchUpdateJob extends BaseJob {

    private static final String TAG = "JpSwitchUpdateJob";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int instanceId;
    /**
     * Counts runs of this instance, including the nested run after a token refresh; the
     * invalid-token branch refreshes only while it is below 2.
     */
    private int retryCount;
    private final String value;

    public JpSwitchUpdateJob(String value) {
        instanceId = instanceCounter.incrementAndGet();
        this.value = value;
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

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();
            Context context = getApplicationContext();

            String api = AppConstants.BASE_URL + AppConstants.POST_JP_SWITCH_UPDATE;

            SharedPreferences mPreferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            // The body is an empty, unencrypted string; only the reply goes through CryptoUtils.
            String requestString = "";

            RequestBody mRequestBody = RequestBody.create(MEDIA_TYPE, requestString);


            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, mPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(mRequestBody).url(api)
                    .build();
            String responseString = client.newCall(request).execute().body().string();

            String responseT = CryptoUtils.decrypt(responseString);
            responseString=responseT;

            // This substring test runs on the whole decrypted text before JSON parsing, so the
            // marker anywhere in it yields TEMPORARILY_UNAVAILABLE.
            if(!responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObj = new JSONObject(responseString);
                if(jsonObj.has("status") && jsonObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)){
                    String status = jsonObj.getString("status");
                    TokenBox r = new TokenBox(status);
                    EventBus.getDefault().post(r);

                }else{
                    if(jsonObj.has("error") && jsonObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)){
                        // Example: the first run has retryCount 1, so it refreshes and calls onRun
                        // again, which makes it 2. If that run also gets INVALID_TOKEN, it posts
                        // ERROR instead of refreshing again.
                        if(retryCount < 2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){
                                // The nested run repeats the instance check, so if a newer
                                // instance was created meanwhile it returns and nothing is posted
                                // for this run.
                                onRun();
                            }else{
                                TokenBox r = new TokenBox(AppConstants.INVALID_TOKEN);
                                EventBus.getDefault().post(r);
                            }
                        }else{
                            TokenBox r = new TokenBox(AppConstants.ERROR);
                            EventBus.getDefault().post(r);
                        }
                    } else {
                        TokenBox r = new TokenBox(AppConstants.ERROR);
                        EventBus.getDefault().post(r);
                    }
                }
            } else {
                TokenBox r = new TokenBox(AppConstants.TEMPORARILY_UNAVAILABLE);
                EventBus.getDefault().post(r);
            }


        }catch (Exception e){
            // A reply that is not JSON, decryption failures and network errors all land here and
            // are reported as ERROR.
            e.printStackTrace();
            TokenBox r = new TokenBox(AppConstants.ERROR);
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
