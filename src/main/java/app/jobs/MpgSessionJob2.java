/*
 * Requests a payment-gateway session from the server and posts the result as a
 * CreatePaymentGatewaySessionEvent. The constructor takes a session type, which selects one of two
 * endpoints. onRun POSTs a body that is CryptoUtils.encrypt of an empty string and decrypts the
 * reply; on success it decrypts the data field a second time before posting it. As in the other
 * jobs, a static counter lets only the newest instance send, and failures are posted as ERROR
 * events instead of being thrown.
 */
package app.jobs;

import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.CreatePaymentGatewaySessionEvent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.MPG_SESSION;
import static app.config.AppConstants.MPG_SESSION_COM;
import static app.config.AppConstants.SUCCESS;

public class MpgSessionJob2 extends BaseJob {

    private static final String TAG = "MpgSessionJob2";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    /**
     * This field is neither private nor final. A null value makes the endpoint test in onRun
     * throw, and the outer catch reports that as ERROR.
     */
    String sessionType = "";

    private int attempts;

    public MpgSessionJob2(String sessionType) {
        instanceId = instanceCounter.incrementAndGet();
        this.sessionType = sessionType;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance of this job runs
        if (instanceCounter.get() != 0 && this.instanceId != instanceCounter.get()) return;
        attempts ++ ;
        try {
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String URL;

            // Only "55" or the empty string select MPG_SESSION; any other type, for example "12",
            // selects MPG_SESSION_COM.
            if(!sessionType.equalsIgnoreCase("55") && !sessionType.equalsIgnoreCase("")) {
                URL = BASE_URL + MPG_SESSION_COM;
            }else{

                URL = BASE_URL + MPG_SESSION;
            }

            SharedPreferences mpgPrefs = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, 0);
            okhttp3.MediaType TEXT = okhttp3.MediaType.parse("text/plain; charset=utf-8");

            // The request carries no parameters of its own: the body is only the encrypted empty
            // string, and the Authorization header comes from preferences.
            okhttp3.RequestBody body = okhttp3.RequestBody.create(TEXT, CryptoUtils.encrypt(""));


            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AUTHORIZATION, mpgPrefs.getString(ACCESS_TOKEN, ""))
                    .post(body)
                    .url(URL)
                    .build();
            // The whole reply is decrypted before JSON parsing. A reply without a status field
            // then throws at getString and is reported as ERROR by the outer catch.
            String result = CryptoUtils.decrypt(client.newCall(request).execute().body().string());
            if (result != null) {
                JSONObject responseObject = new JSONObject(result);
                if (responseObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                    if(responseObject.has("data") && responseObject.getString("data")!=null) {

                        // The session data is decrypted a second time, on top of the decryption of
                        // the whole reply.
                        String data = CryptoUtils.decrypt(responseObject.getString("data"));

                        // On success the second argument carries the decrypted data. Every error
                        // path below leaves it null and puts any error text in the last argument
                        // instead.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(SUCCESS, data,"",""));

                    }else{
                        org.greenrobot.eventbus.EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(ERROR, null,null,""));
                    }
                } else {

                    // On a non-success status the data field is read as error text. If data is
                    // missing, getString throws and the outer catch posts ERROR with an empty
                    // message.
                    String error = responseObject.getString("data");

                    if (!error.equalsIgnoreCase("")) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(ERROR, null,null,error));
                    }else {

                        org.greenrobot.eventbus.EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(ERROR, null, null,""));
                    }

                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(ERROR, null, null,""));
            }
        } catch (Exception e) {
            e.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(ERROR, null, null,""));
        }
    }

}
