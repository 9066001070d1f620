package app.jobs;

import android.content.SharedPreferences;

import com.birbit.android.jobqueue.q_2;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.CreatePaymentGatewaySessionEvent;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Requests a payment gateway session of the given type and always posts exactly one
 * CreatePaymentGatewaySessionEvent, either success or ERROR, for every path that reaches the
 * network.
 */
public class MpgSessionJob extends BaseJob {
    private static final String TAG = "i";

    String label = "";
    /**
     * Each constructor bumps this shared counter. A job that was superseded before it runs returns
     * without posting any event, so a listener waiting on it gets nothing.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int type;
    private final int jobId;
    private int attempts;

    public MpgSessionJob(String label, int type) {
        this.jobId = instanceCounter.incrementAndGet();
        this.label = label;
        this.type = type;
    }

    @Override
    public void n() throws Throwable {

        // Only the most recently created job of this type does any work.
        if (jobId != instanceCounter.get()) {
            return;
        }

        attempts++;

        try {

            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            // The type is sent as a query parameter, for example type=2 gives "...?type=2". The
            // body is only an encrypted empty object.
            String url = AppConstants.BASE_URL + AppConstants.CARGILLS_MPG_SESSION_V2 + "?type=" + type;

            SharedPreferences prefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, 0);

            JSONObject jsonObject = new JSONObject();
            String json = jsonObject.toString();

            y_2 mediaType = y_2.g("text/plain; charset=utf-8");
            d0_2 body = d0_2.d(mediaType, CryptoUtils.encrypt(json));

            c0_2 request = new c0_2.a_2().a(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(body)
                    .s(url)
                    .b();

            String strResponse = client.b(request).i().a().E();

            // The whole response body is decrypted first, and the "data" field is then decrypted a
            // second time on success.
            strResponse = CryptoUtils.decrypt(strResponse);

            if (strResponse == null) {

                c_2.c().l(new CreatePaymentGatewaySessionEvent(AppConstants.ERROR, null, null, ""));
                return;
            }

            try {

                JSONObject mainJsonObject = new JSONObject(strResponse);
                // getString throws if "status" is absent. That lands in the inner catch and posts
                // ERROR.
                String strStatus = mainJsonObject.getString("status");

                if (strStatus.equalsIgnoreCase(AppConstants.SUCCESS)) {

                    if (mainJsonObject.has("data") && mainJsonObject.getString("data") != null) {

                        String str = mainJsonObject.getString("data");
                        String strData = CryptoUtils.decrypt(str);

                        c_2.c().l(new CreatePaymentGatewaySessionEvent(AppConstants.SUCCESS, strData, "", ""));

                    } else {

                        c_2.c().l(new CreatePaymentGatewaySessionEvent(AppConstants.ERROR, null, null, ""));
                    }

                } else {

                    // On a non-success status a missing "data" field also throws here and posts a
                    // plain ERROR. A non-empty data string is passed on as the error message.
                    String strD = mainJsonObject.getString("data");

                    if (!strD.equalsIgnoreCase("")) {

                        c_2.c().l(new CreatePaymentGatewaySessionEvent(AppConstants.ERROR, null, null, strD));
                    } else {

                        c_2.c().l(new CreatePaymentGatewaySessionEvent(AppConstants.ERROR, null, null, ""));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                c_2.c().l(new CreatePaymentGatewaySessionEvent(AppConstants.ERROR, null, null, ""));
            }

        } catch (Exception e) {
            e.printStackTrace();
            c_2.c().l(new CreatePaymentGatewaySessionEvent(AppConstants.ERROR, null, null, ""));
        }
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    protected q_2 s(Throwable throwable, int i, int i1) {
        return null;
    }
}
