/*
 * Asks the server to delete one account by its id and reports the result as a DeleteAccountEvent
 * on the default EventBus. onRun encrypts the id, wraps it in JSON, encrypts that JSON again,
 * POSTs it with the stored access token and decrypts the reply. A shared static counter lets only
 * the newest job send its request.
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
import app.events.DeleteAccountEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class DeleteAccountJob2 extends BaseJob {

    private static final String TAG = "DeleteAccountJob2";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int jobNumber;
    /**
     * Set from the constructor's only argument and sent as its decimal text, so 42L becomes "42"
     * before encryption.
     */
    private final Long accountId;

    private int retryCount;

    public DeleteAccountJob2(Long productId) {
        this.jobNumber = instanceCounter.incrementAndGet();
        this.accountId = productId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type is run
        if (instanceCounter.get() != 0 && jobNumber != instanceCounter.get())
            return;

        retryCount++;

        try {
            // Limits are 60 seconds here; a timeout is not handled separately and ends in the
            // generic catch as a (null, null) event.
            OkHttpClient httpClient =
                    new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
                            .build();


            String url = AppConstants.BASE_URL + "/justpay/account/delete";

            MediaType MEDIA_TYPE_MARKDOWN
                    = MediaType.parse("text/plain; charset=utf-8");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,Context.MODE_PRIVATE);
            String pushTokenId = prefs.getString(AppConstants.PUSH_TOKEN_ID,"");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",CryptoUtils.encrypt(accountId+""));


            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_MARKDOWN,CryptoUtils.encrypt(jsonObject.toString()));

            // Synchronous POST; the reply body is read in full and decrypted before any check.
            String result =  CryptoUtils.decrypt(httpClient.newCall(new Request.Builder().addHeader(AppConstants.AUTHORIZATION,prefs.getString(AppConstants
                    .ACCESS_TOKEN, "")).post(requestBody).url(url).build()).execute().body().string());

            // A reply containing the unavailable marker posts that marker as the status; if
            // decryption returned null, contains throws and the catch posts (null, null).
            if (! result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject responseJson = new JSONObject(result);
                // With a status, both status and data are forwarded as status and message; a
                // missing data key throws and is reported as (null, null).
                if(responseJson.has("status")){
                    String status = responseJson.getString("status");
                    String message = responseJson.getString("data");
                    EventBus.getDefault().post(new DeleteAccountEvent(status,message));
                }else{
                    // A parsed reply without a status gives the same (null, null) event as a
                    // failure.
                    EventBus.getDefault().post(new DeleteAccountEvent(null, null));
                }

            } else {

                EventBus.getDefault().post(new DeleteAccountEvent(AppConstants.TEMPORARILY_UNAVAILABLE,null));
            }

        }catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new DeleteAccountEvent(null,null));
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
