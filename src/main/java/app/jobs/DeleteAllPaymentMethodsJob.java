package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * Posts an encrypted empty JSON object to delete all payment methods; the result is only logged
 * and no event is published, so callers get no outcome.
 */
public class DeleteAllPaymentMethodsJob extends BaseJob {
    private static final String TAG = "q6";

    /**
     * The newest instance is the only one that sends the request.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int instanceId;
    private int retryCount;

    public DeleteAllPaymentMethodsJob() {
        instanceId = instanceCounter.incrementAndGet();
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
        retryCount++;

        try {

            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();
            Context context = b();
            SharedPreferences mPreferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String api = AppConstants.BASE_URL + AppConstants.POST_DELETE_ALL_PAYMENT_METHODS;


            y_2 MEDIA_TYPE = y_2.g("text/plain; charset=utf-8");
            // Left empty on purpose of the endpoint: the encrypted form of {} is the whole body.
            JSONObject requestBody=new JSONObject();

            Log.d(TAG, "POST_DELETE_ALL_PAYMENT_METHODS url: "+api);
            Log.d(TAG, "POST_DELETE_ALL_PAYMENT_METHODS json: "+requestBody);

            String requestString = CryptoUtils.encrypt(requestBody.toString());
            d0_2 mRequestBody = d0_2.d(MEDIA_TYPE, requestString);


            // Uses the literal header name rather than AppConstants.AUTHORIZATION.
            c0_2 request = new c0_2.a_2().a("Authorization", mPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(mRequestBody)
                    .s(api)
                    .b();
            // The response is neither decrypted nor parsed; a failure here only reaches the catch
            // blocks below.
            String responseString = client.b(request).i().a().E();

            Log.d(TAG, "POST_DELETE_ALL_PAYMENT_METHODS result: "+api+"\n"+responseString);


        }catch (SocketTimeoutException e){
            e.printStackTrace();

        }

        catch (Exception e){
            e.printStackTrace();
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
