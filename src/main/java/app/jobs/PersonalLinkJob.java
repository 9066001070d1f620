/*
 * Asks the server to create a personal link for a personalised code and reports the outcome as a
 * TokenResponse event on the default EventBus. Unlike the encrypted jobs, it sends plain JSON and
 * reads the reply without CryptoUtils. When the server answers with an invalid-token error, onRun
 * refreshes the token through refreshAuthToken and calls itself again. The attempts field limits
 * this to a single retry. A static counter lets only the most recently constructed instance send.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.TokenResponse;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

public class PersonalLinkJob extends BaseJob {

    private static final String TAG = PersonalLinkJob.class.getSimpleName();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    /**
     * Counts the runs of this instance, including the recursive run after a token refresh. It is
     * what prevents a second refresh.
     */
    private int attempts = 0;
    private final String personalizedCode;

    public PersonalLinkJob(String personalizedCode) {
        this.personalizedCode = personalizedCode;
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        attempts += 1;

        try
        {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL+ AppConstants.POST_CREATE_PERSONAL_LINK;
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,Context.MODE_PRIVATE);

            JSONObject param = new JSONObject();
            param.put("personalizedCode",personalizedCode);

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toString());
            // The token is read on every run, so the run after a refresh sends whatever token is
            // stored at that moment.
            String token = prefs.getString(AppConstants.ACCESS_TOKEN, "");


            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,token)
                    .post(body)
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            String responseString = response.body().string();

            // A reply with the temporarily-unavailable marker is posted under that same key rather
            // than as ERROR, so subscribers can tell it apart from other failures.
            if(!responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){

                JSONObject responseObj = new JSONObject(responseString);

                if(responseObj.has("status") && responseObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)){

                    String status = responseObj.getString("status");
                    // A SUCCESS reply without data throws here, and the catch below reports it as
                    // ERROR.
                    String data = responseObj.getString("data");

                    EventBus.getDefault().post(new TokenResponse(status,data));

                }else if(responseObj.has("error") && responseObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)){

                    // Expired token: refresh it and run again, at most once
                    if (attempts < 2) {
                        // For example, the first run gets INVALID_TOKEN with attempts at 1,
                        // refreshes and recurses. The recursive run raises attempts to 2, so a
                        // second INVALID_TOKEN posts ERROR instead of refreshing again.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if ((refreshResult != null)&&(refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))) {
                            // The recursive call passes the latest-instance check again and has
                            // its own try block. Its outcome is posted by that call, and nothing
                            // further happens here.
                            onRun();
                        }
                        else{

                            // A null or unsuccessful refresh is reported under INVALID_TOKEN, not
                            // ERROR.
                            EventBus.getDefault().post(new TokenResponse(AppConstants.INVALID_TOKEN,null));
                        }

                    } else {

                        EventBus.getDefault().post(new TokenResponse(AppConstants.ERROR,null));
                    }

                }else{

                    EventBus.getDefault().post(new TokenResponse(AppConstants.ERROR,null));
                }

            }else{
                EventBus.getDefault().post(new TokenResponse(AppConstants.TEMPORARILY_UNAVAILABLE,null));

            }


        }
        catch (Exception e){

            e.printStackTrace();
            EventBus.getDefault().post(new TokenResponse(AppConstants.ERROR,null));

        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onAdded() {

    }

}
