/*
 * Submits a digital signature for an account to a fixed signature path on the server and reports
 * the outcome as a TextTriple event on the default EventBus. The triple holds the server's data,
 * its message and the status, in that order. Each field is encrypted on its own with CryptoUtils,
 * the whole JSON object is encrypted again before sending, and the reply is decrypted before
 * parsing. A static counter lets only the most recently constructed instance send. Besides the
 * errors onRun catches itself, the queue's rerun and cancel hooks also post an ERROR triple.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TextTriple;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

public class SampathSignatureJob extends BaseJob {

    private static final String TAG = SampathSignatureJob.class.getSimpleName();
    /**
     * Incremented by each construction. An instance runs only while its id equals the counter's
     * current value.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    private final String jpUserId;
    private final String jpAccountId;
    private final String signature;
    private final String deviceId;
    private final String referenceId;

    private int attempts = 0;

    public SampathSignatureJob(String jpUserId, String jpAccountId, String signature, String referenceId, String deviceId) {
        this.jpUserId = jpUserId;
        this.jpAccountId = jpAccountId;
        this.signature = signature;
        this.deviceId = deviceId;
        this.referenceId = referenceId;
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


            String url = AppConstants.BASE_URL + "/sampath/justpay/account/digital/signature";
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,Context.MODE_PRIVATE);

            JSONObject jsonObject = new JSONObject();
            // Each value is encrypted individually here, and the finished object is then encrypted
            // as a whole below. The server therefore has to decrypt twice to read any field.
            jsonObject.put("jpUserId", CryptoUtils.encrypt(jpUserId));
            jsonObject.put("jpAccountId", CryptoUtils.encrypt(jpAccountId));
            jsonObject.put("signature", CryptoUtils.encrypt(signature));
            jsonObject.put("deviceId", CryptoUtils.encrypt(deviceId));
            jsonObject.put("platform", CryptoUtils.encrypt("Android"));
            jsonObject.put("referenceId",CryptoUtils.encrypt(referenceId));

            Log.d(TAG, "POST_SAMPATH_ACCOUNT_SIGNATURE url: " + url);
            Log.d(TAG, "POST_SAMPATH_ACCOUNT_SIGNATURE params: " + jsonObject);

            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));

            String result = prefs.getString(AppConstants.ACCESS_TOKEN, "");
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,result)
                    .post(body)
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            // The reply text is decrypted first. An exception from decrypt is reported as ERROR by
            // the outer catch, and a null result takes the final else branch.
            String responseString = CryptoUtils.decrypt(response.body().string());
            Log.d(TAG, "POST_SAMPATH_ACCOUNT_SIGNATURE result: " + responseString);

            if(responseString != null && !responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                try{

                    JSONObject object = new JSONObject(responseString);
                    if(object.has("status")){
                        String status = object.getString("status");

                        // The status is mapped as follows. Any status other than SUCCESS or ERROR
                        // gives ("", "", status). ERROR with data gives (data, message, status).
                        // SUCCESS gives (data, message, status).
                        if(!status.equalsIgnoreCase(AppConstants.SUCCESS)){
                            if(!status.equalsIgnoreCase(AppConstants.ERROR)){
                                EventBus.getDefault().post(new TextTriple("","",status));
                            }else{
                                if(object.has("data") && object.getString("data") != null){

                                    String message = object.getString("data");
                                    // An ERROR reply with data still needs a message key. Without
                                    // one, getString throws and the catch posts a generic ERROR
                                    // triple, so the data text is lost.
                                    String msg = object.getString("message");
                                    EventBus.getDefault().post(new TextTriple(message,msg,status));
                                }else EventBus.getDefault().post(new TextTriple("","",status));
                            }
                        }else{
                            // A SUCCESS reply must carry both data and message. If either is
                            // missing, the catch below turns the result into ERROR.
                            String message = object.getString("data");
                            String msg = object.getString("message");
                            EventBus.getDefault().post(new TextTriple(message,msg,status));
                        }

                    }else  EventBus.getDefault().post(new TextTriple("","",AppConstants.ERROR));

                }
                catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new TextTriple("","",AppConstants.ERROR));
                }

            } else EventBus.getDefault().post(new TextTriple("","",AppConstants.ERROR));

        }
        catch (SocketTimeoutException e){
            // Timeouts are reported exactly like other failures, with empty data and message.
            e.printStackTrace();
            EventBus.getDefault().post(new TextTriple("","",AppConstants.ERROR));
        }
        catch (Exception e){
            e.printStackTrace();
            EventBus.getDefault().post(new TextTriple("","",AppConstants.ERROR));
        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Posts an ERROR triple whenever the queue consults this hook about a throwable that
        // escaped onRun, before returning the retry decision.
        EventBus.getDefault().post(new TextTriple("","",AppConstants.ERROR));
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Cancellation, for any reason, is also surfaced to subscribers as an ERROR triple.
        EventBus.getDefault().post(new TextTriple("","",AppConstants.ERROR));
    }

    @Override
    public void onAdded() {

    }

}
