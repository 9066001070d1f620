/*
 * Asks the server to make a user an admin of a charity campaign and reports the outcome as a
 * TokenPair event on the default EventBus. onRun encrypts a JSON body holding the charity id and
 * username, posts it with the stored access token and decrypts the reply. It maps that reply to
 * SUCCESS, or to ERROR with the server's data text as the message, or with null when there is
 * none. A static counter lets only the most recently constructed instance send, and older ones
 * return without posting. Every caught exception, timeouts included, becomes an ERROR pair with a
 * null message.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TokenPair;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

public class CharityAdminJob extends BaseJob {

    private static final String TAG = CharityAdminJob.class.getSimpleName();
    /**
     * Every construction bumps this class-wide counter. Each instance keeps the value it got, and
     * only the one whose value equals the counter's current value does the work.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    private final String charityId;
    private final String username;

    private int attempts = 0;

    public CharityAdminJob(String charityId, String username) {

        this.charityId = charityId;
        this.username = username;
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        attempts += 1;
        try {

            // Each phase of the call may take up to 120 seconds, double the limit used by the
            // top-up job.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,Context.MODE_PRIVATE);
            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            String url = AppConstants.BASE_URL+ AppConstants.POST_MAKE_CAMPAIGN_USER_ADMIN;;
            JSONObject param = new JSONObject();
            param.put("charityId", charityId);
            param.put("username", username);

            RequestBody body = RequestBody.create(mediaType,CryptoUtils.encrypt(param.toString()));
            // The token is read from the same preference file. A missing one is sent as an empty
            // header value.
            String result = prefs.getString(AppConstants.ACCESS_TOKEN, "");


            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,result)
                    .post(body)
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            // The body is decrypted before any check. Any exception from decrypt is caught by the
            // outer handler and reported as ERROR.
            String str = CryptoUtils.decrypt(response.body().string());

            // A null decrypt result, or a reply containing the temporarily-unavailable marker,
            // ends the run with ERROR and no message.
            if(str == null || str.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                EventBus.getDefault().post(new TokenPair(AppConstants.ERROR,null));
                return;
            }else {

                try{
                    JSONObject object = new JSONObject(str);

                    // Only a status equal to SUCCESS, ignoring case, counts as success. A missing
                    // or different status falls through to the error branch.
                    if(object.has("status") && object.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)){

                        EventBus.getDefault().post(new TokenPair(AppConstants.SUCCESS,null));
                        return;
                    }else{

                        // isNull also rejects an explicit JSON null, so only a real value is
                        // passed on as the message.
                        if(object.has("data") && !object.isNull("data")){

                            String msg = object.getString("data");

                            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR,msg));
                            return;
                        }else{

                            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR,null));
                            return;
                        }
                    }


                }
                catch (Exception e){

                    e.printStackTrace();
                    EventBus.getDefault().post(new TokenPair(AppConstants.ERROR,null));
                    return;

                }

            }

        }
        catch (SocketTimeoutException ste){

            // A timeout produces the same ERROR pair as any other failure, so subscribers cannot
            // tell the two apart.
            ste.printStackTrace();
            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR,null));

        }
        catch (Exception e){

            e.printStackTrace();
            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR,null));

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
