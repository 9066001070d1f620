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

/**
 * Job that asks the server for a payment gateway session and reports the result as a
 * CreatePaymentGatewaySessionEvent.
 */
public class MpgSessionJob2 extends BaseJob {

    private static final String TAG = "v";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    /**
     * A null sessionType makes the equalsIgnoreCase check in onRun throw, which ends in the ERROR
     * event.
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
        if (this.instanceId != instanceCounter.get()) return;
        attempts ++ ;
        try {
            wg.a0_2 client = new wg.a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            String URL;

            // "55" and the empty string use MPG_SESSION, and every other type uses
            // MPG_SESSION_COM.
            if(!sessionType.equalsIgnoreCase("55") && !sessionType.equalsIgnoreCase("")) {
                URL = BASE_URL + MPG_SESSION_COM;
            }else{

                URL = BASE_URL + MPG_SESSION;
            }

            SharedPreferences mpgPrefs = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, 0);
            wg.y_2 TEXT = wg.y_2.g("text/plain; charset=utf-8");

            // The request body is the encryption of an empty string. The server gets no other
            // parameters, only the token header.
            wg.d0_2 body = wg.d0_2.d(TEXT, CryptoUtils.encrypt(""));


            wg.c0_2 request = new wg.c0_2.a_2()
                    .a(AUTHORIZATION, mpgPrefs.getString(ACCESS_TOKEN, ""))
                    .j(body)
                    .s(URL)
                    .b();
            String result = CryptoUtils.decrypt(client.b(request).i().a().E());
            if (result != null) {
                JSONObject responseObject = new JSONObject(result);
                // A missing "status" throws here and ends in the generic ERROR event.
                if (responseObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                    if(responseObject.has("data") && responseObject.getString("data")!=null) {

                        // "data" is encrypted a second time inside the already decrypted response,
                        // so it is decrypted again before being posted.
                        String data = CryptoUtils.decrypt(responseObject.getString("data"));

                        th.c_2.c().l(new CreatePaymentGatewaySessionEvent(SUCCESS, data,"",""));

                    }else{
                        th.c_2.c().l(new CreatePaymentGatewaySessionEvent(ERROR, null,null,""));
                    }
                } else {

                    // On failure the "data" text is used as the error message. If the key is
                    // missing, getString throws and the catch posts ERROR.
                    String error = responseObject.getString("data");

                    if (!error.equalsIgnoreCase("")) {
                        th.c_2.c().l(new CreatePaymentGatewaySessionEvent(ERROR, null,null,error));
                    }else {

                        th.c_2.c().l(new CreatePaymentGatewaySessionEvent(ERROR, null, null,""));
                    }

                }
            } else {
                th.c_2.c().l(new CreatePaymentGatewaySessionEvent(ERROR, null, null,""));
            }
        } catch (Exception e) {
            e.printStackTrace();
            th.c_2.c().l(new CreatePaymentGatewaySessionEvent(ERROR, null, null,""));
        }
    }

}
