/*
 * Requests a payment-gateway session for the given type by POSTing an encrypted empty JSON object,
 * then reports the outcome as a CreatePaymentGatewaySessionEvent. On success the reply's "data"
 * string is decrypted a second time and sent as the session payload. On failure the server's data
 * text, if non-empty, becomes the event's last argument. Only the newest instance sends, and
 * exceptions become ERROR events.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.CreatePaymentGatewaySessionEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class MpgSessionJob extends BaseJob {
    private static final String TAG = "MpgSessionJob";

    String label = "";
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
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does any work.
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            return;
        }

        attempts++;

        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // type is the only query parameter; for example type 3 appends "?type=3".
            String url = AppConstants.BASE_URL + AppConstants.CARGILLS_MPG_SESSION_V2 + "?type=" + type;

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject jsonObject = new JSONObject();
            String json = jsonObject.toString();

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            // The empty object "{}" is encrypted and sent as text/plain.
            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(json));

            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String strResponse = client.newCall(request).execute().body().string();

            // The outer reply is decrypted first; a null result posts ERROR with an empty message
            // and stops.
            strResponse = CryptoUtils.decrypt(strResponse);

            if (strResponse == null) {

                EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(AppConstants.ERROR, null, null, ""));
                return;
            }

            try {

                JSONObject mainJsonObject = new JSONObject(strResponse);
                // status is required; if it is absent getString throws and the catch posts ERROR.
                String strStatus = mainJsonObject.getString("status");

                if (strStatus.equalsIgnoreCase(AppConstants.SUCCESS)) {

                    // A success reply without a data key posts ERROR rather than SUCCESS.
                    if (mainJsonObject.has("data") && mainJsonObject.getString("data") != null) {

                        String str = mainJsonObject.getString("data");
                        // Two layers: the whole reply was decrypted above, and the data field is
                        // decrypted again here.
                        String strData = CryptoUtils.decrypt(str);

                        // SUCCESS carries the decrypted data, with empty strings in the last two
                        // positions.
                        EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(AppConstants.SUCCESS, strData, "", ""));

                    } else {

                        EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(AppConstants.ERROR, null, null, ""));
                    }

                } else {

                    // On non-success "data" must exist, or getString throws into the catch; a
                    // non-empty value becomes the fourth argument, and an empty one is replaced by
                    // "".
                    String strD = mainJsonObject.getString("data");

                    if (!strD.equalsIgnoreCase("")) {

                        EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(AppConstants.ERROR, null, null, strD));
                    } else {

                        EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(AppConstants.ERROR, null, null, ""));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(AppConstants.ERROR, null, null, ""));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Network failures post the same ERROR event as parse failures.
            EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(AppConstants.ERROR, null, null, ""));
        }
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
}
