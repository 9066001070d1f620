package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TokenBox;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * Posts an empty body to update a switch and publishes a TokenBox with SUCCESS, INVALID_TOKEN,
 * TEMPORARILY_UNAVAILABLE or ERROR.
 */
public class JpSwitchUpdateJob extends BaseJob {

    private static final String TAG = "q7";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int instanceId;
    private int retryCount;
    /**
     * Stored but not sent; the request body is always empty.
     */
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
        if(instanceId != instanceCounter.get()){
            return;
        }
        // Limits the token refresh to one retry: a second INVALID_TOKEN answer gives ERROR.
        retryCount++;

        try {

            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();
            Context context = b();

            String api = AppConstants.BASE_URL + AppConstants.POST_JP_SWITCH_UPDATE;

            SharedPreferences mPreferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            y_2 MEDIA_TYPE = y_2.g("text/plain; charset=utf-8");
            // An empty, unencrypted body is sent, unlike the encrypted bodies of the other POST
            // jobs.
            String requestString = "";

            d0_2 mRequestBody = d0_2.d(MEDIA_TYPE, requestString);


            c0_2 request = new c0_2.a_2().a(AppConstants.AUTHORIZATION, mPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(mRequestBody).s(api)
                    .b();
            String responseString = client.b(request).i().a().E();

            String responseT = CryptoUtils.decrypt(responseString);
            responseString=responseT;

            // No null check: if decryption yields null this throws and the outer catch reports
            // ERROR.
            if(!responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObj = new JSONObject(responseString);
                if(jsonObj.has("status") && jsonObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)){
                    String status = jsonObj.getString("status");
                    TokenBox r = new TokenBox(status);
                    c_2.c().l(r);

                }else{
                    if(jsonObj.has("error") && jsonObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)){
                        if(retryCount < 2) {
                            // refreshAuthToken() is invoked twice in this condition, so two
                            // refreshes may happen.
                            if(refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){
                                // The recursive run shares this instance's retryCount, which stops
                                // after one retry.
                                onRun();
                            }else{
                                TokenBox r = new TokenBox(AppConstants.INVALID_TOKEN);
                                c_2.c().l(r);
                            }
                        }else{
                            TokenBox r = new TokenBox(AppConstants.ERROR);
                            c_2.c().l(r);
                        }
                    } else {
                        TokenBox r = new TokenBox(AppConstants.ERROR);
                        c_2.c().l(r);
                    }
                }
            } else {
                TokenBox r = new TokenBox(AppConstants.TEMPORARILY_UNAVAILABLE);
                c_2.c().l(r);
            }


        }catch (Exception e){
            e.printStackTrace();
            TokenBox r = new TokenBox(AppConstants.ERROR);
            c_2.c().l(r);
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * Null leaves re-run decisions to the job queue's default; Exceptions never escape onRun here.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
