/*
 * Sends an authenticated POST, whose body is an encrypted empty JSON object, to the
 * delete-all-payment-methods endpoint and only logs the reply. A static counter shared by every
 * instance lets only the newest instance send the request, and older ones return at once. The
 * access token is read from the app's private shared preferences. No event is posted, so callers
 * learn nothing of the outcome from this class.
 */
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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class DeleteAllPaymentMethodsJob extends BaseJob {
    private static final String TAG = "DeleteAllPaymentMethodsJob";

    /**
     * Counts instances created since the class loaded, and each constructor takes the next value
     * as its id. Nothing shown lowers it, so after any construction it is at least 1.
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
        if(instanceCounter.get() != 0 && instanceId != instanceCounter.get()){
            // Example: jobs built as ids 1 then 2 leave the counter at 2, so job 1 returns here
            // without a request and job 2 goes on.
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
            SharedPreferences mPreferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String api = AppConstants.BASE_URL + AppConstants.POST_DELETE_ALL_PAYMENT_METHODS;


            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            // Sent as "{}" since no field is put into it; it is encrypted before sending, while
            // the log below shows the plain form.
            JSONObject requestBody=new JSONObject();

            Log.d(TAG, "POST_DELETE_ALL_PAYMENT_METHODS url: "+api);
            Log.d(TAG, "POST_DELETE_ALL_PAYMENT_METHODS json: "+requestBody);

            String requestString = CryptoUtils.encrypt(requestBody.toString());
            RequestBody mRequestBody = RequestBody.create(MEDIA_TYPE, requestString);


            Request request = new Request.Builder().addHeader("Authorization", mPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(mRequestBody)
                    .url(api)
                    .build();
            // The reply is logged as received, without decryption, and its content decides
            // nothing.
            String responseString = client.newCall(request).execute().body().string();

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
