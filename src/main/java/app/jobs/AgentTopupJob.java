/*
 * Sends an agent top-up (username, uploaded image name and amount) to the insurance agent top-up
 * endpoint and reports the result as a ScopedValue event on the default EventBus. onRun builds a
 * JSON body, encrypts it with CryptoUtils and sends it with the stored access token. It then maps
 * the server's JSON reply to SUCCESS, to ERROR with the server's message, or to a separate timeout
 * key. A static counter shared by all instances lets only the most recently constructed job send,
 * and older ones return without posting. Exceptions are caught inside onRun and reported as
 * events, so subscribers learn every handled outcome through the bus.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ScopedValue;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

public class AgentTopupJob extends BaseJob {

    private static final String TAG = AgentTopupJob.class.getSimpleName();
    /**
     * Bumped in the field initializer of every new instance. After jobs A and B are built the
     * counter reads 2, B holds 2 and A holds 1, so when A runs it sees 1 != 2 and quits.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    private final String amount, imageName, username;
    private int attempts = 0;

    public AgentTopupJob(String username, String imageName, String amount) {

        this.username = username;
        this.imageName = imageName;
        this.amount = amount;
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // A superseded job ends here silently and posts no event, so a subscriber only ever
            // receives the newest job's result.
            return;
        }

        attempts += 1;
        try
        {

            // A new client is built on each run. Connect, write and read may each take up to 60
            // seconds, and an expiry surfaces as SocketTimeoutException, which is handled below.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL+ AppConstants.POST_REQUEST_INSURANCE_AGENT_TOPUP;
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,Context.MODE_PRIVATE);

            JSONObject param = new JSONObject();
            param.put("imageName",imageName);
            param.put("username", username);
            // The amount string is parsed and reformatted to two decimals, e.g. "12.5" becomes
            // "12.50"; a non-numeric amount throws and ends in ERROR. The format uses English, so
            // the decimal is a dot whatever the app's language.
            param.put("amount",String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));

            // The whole JSON text is encrypted and sent as a plain-text body, so no JSON content
            // type goes to the server.
            RequestBody body = RequestBody.create(mediaType,CryptoUtils.encrypt(param.toString()));
            // A missing token yields an empty string, which is still sent as the Authorization
            // header value.
            String result = prefs.getString(AppConstants.ACCESS_TOKEN, "");

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,result)
                    .post(body)
                    .url(url)
                    .build();

            // execute() blocks the job's worker thread until the reply arrives or a timeout fires.
            Response response = client.newCall(request).execute();
            // The reply is read as plain text and parsed directly, without passing through
            // CryptoUtils.decrypt.
            String responseString = response.body().string();
            // A reply that contains the temporarily-unavailable marker anywhere in its text is
            // reported as a plain ERROR and is not parsed.
            if(responseString != null && !responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){

                try{
                    JSONObject jsonObject = new JSONObject(responseString);
                    if(jsonObject.has("status")){

                        String status = jsonObject.getString("status");
                        if(status.equalsIgnoreCase(AppConstants.SUCCESS)){
                            // Posts the status exactly as the server sent it. It matched SUCCESS
                            // ignoring case, so its letter case may differ from the constant.
                            EventBus.getDefault().post(new ScopedValue(status,""));

                        } else if(status.equalsIgnoreCase(AppConstants.ERROR)){
                            if(jsonObject.has("data")){
                                String msg =  jsonObject.getString("data");
                                // An ERROR reply carries its reason in data, which is passed
                                // through as the event message.
                                EventBus.getDefault().post(new ScopedValue(status,msg));

                            }else  EventBus.getDefault().post(new ScopedValue(AppConstants.ERROR, ""));

                        } else  EventBus.getDefault().post(new ScopedValue(AppConstants.ERROR, ""));

                    } else {

                        String status = jsonObject.getString("status");
                        if(status.equalsIgnoreCase(AppConstants.FAILURE)){
                            EventBus.getDefault().post(new ScopedValue(AppConstants.FAILURE,""));

                        } else EventBus.getDefault().post(new ScopedValue(AppConstants.ERROR, ""));

                    }

                }
                catch (Exception e) {
                    // Malformed JSON, or a getString on a key that is absent, lands here and is
                    // reported as ERROR.
                    e.printStackTrace();
                    EventBus.getDefault().post(new ScopedValue(AppConstants.ERROR, ""));

                }

            } else {
                EventBus.getDefault().post(new ScopedValue(AppConstants.ERROR, ""));

            }

        }
        catch (SocketTimeoutException e){
            e.printStackTrace();
            EventBus.getDefault().post(new ScopedValue("mcash_account_validation_timeout", ""));

        }
        catch (Exception e){
            e.printStackTrace();
            EventBus.getDefault().post(new ScopedValue(AppConstants.ERROR, ""));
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
