/*
 * Sends a signed mandate response for a user and account to the server and posts the verdict as a
 * TitledPair on the default EventBus. onRun encrypts a small JSON object with CryptoUtils and
 * posts it as plain text with the access token. It then decrypts the reply and maps its "status"
 * to SUCCESS, the server's error message, INSUFFICIENT_FUNDS, FAILURE or ERROR. A socket timeout
 * gets its own status so the caller can tell it apart from other failures. Only the newest
 * instance created so far sends the request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.greenrobot.eventbus.EventBus;
import app.events.TitledPair;
import app.config.AppConstants;
import app.config.CryptoUtils;

public class MandateValidationJob extends BaseJob {
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId =jobCounter.incrementAndGet();
    private final String signingResponse;
    private final String userId;
    private final String accountId;
    private int runCount;
    private static final String TAG = MandateValidationJob.class.getSimpleName();

    public MandateValidationJob(String signingResponse,String userId,String accountId) {

        this.userId = userId;
        this.signingResponse=signingResponse;
        this.accountId=accountId;
    }

    @Override
    public void onAdded() {

    }



    @Override protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
                                                               int maxRunCount) {
        return null;
    }



    @Override public void onRun() throws Throwable {
        // Only the most recently created instance does the work
        if (jobCounter.get() != 0 && jobId != jobCounter.get()) {
            return;
        }

        runCount++;
        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_JUST_PAY_USER_MANDATE;
            // The body is ciphertext rather than JSON, hence the plain-text media type.
            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject json = new JSONObject();

            // These are the field names the server receives, with the values sent as given.
            // Putting a null value removes the key, so that field is left out of the payload.
            json.put("signing_response", signingResponse);
            json.put("jp_user_id", userId);
            json.put("jp_account_id", accountId);


            RequestBody body = RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(json.toString()));
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String result = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            if (result == null) {
                EventBus.getDefault().post(new TitledPair(AppConstants.ERROR, ""));
                return;
            }

            // Unlike the other jobs here, a temporarily-unavailable reply is reported as plain
            // ERROR, not as its own status.
            if(result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TitledPair(AppConstants.ERROR, ""));
                return;
            }


            try {

                JSONObject object = new JSONObject(result);
                if(object.has("status")) {

                    String status = object.getString("status");

                    // Each status comparison below ignores case.
                    if(status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new TitledPair(status, null));
                    } else if(status.equalsIgnoreCase(AppConstants.ERROR)) {

                        // An error status that carries "data" passes that text on as the message.
                        // Without it, the event falls back to FAILURE with an empty message.
                        if(object.has("data") && object.getString("data") != null) {
                            String error = object.getString("data");
                            EventBus.getDefault().post(new TitledPair(status, error));
                            return;
                        }

                        EventBus.getDefault().post(new TitledPair(AppConstants.FAILURE, ""));
                    }else if(status.equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                        EventBus.getDefault().post(new TitledPair(AppConstants.INSUFFICIENT_FUNDS, ""));
                    }else {
                        EventBus.getDefault().post(new TitledPair(AppConstants.FAILURE, ""));
                    }
                }
                else if(object.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) {
                    EventBus.getDefault().post(new TitledPair(AppConstants.FAILURE, ""));
                } else if(object.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                    EventBus.getDefault().post(new TitledPair(AppConstants.INSUFFICIENT_FUNDS, ""));
                } else {
                    EventBus.getDefault().post(new TitledPair(AppConstants.ERROR, ""));
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                EventBus.getDefault().post(new TitledPair(AppConstants.ERROR, ""));

            }

        } catch (SocketTimeoutException st)
        {
            st.printStackTrace();
            EventBus.getDefault().post(new TitledPair("mcash_account_validation_timeout", ""));

        }
        catch (Exception e)
        {
            e.printStackTrace();
            EventBus.getDefault().post(new TitledPair(AppConstants.ERROR, ""));

        }
    }
}
