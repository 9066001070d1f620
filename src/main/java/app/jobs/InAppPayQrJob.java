package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.q_2;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.CryptoUtils;
import app.events.Article;
import app.model.ApiError;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import static app.config.AppConstants.*;

public class InAppPayQrJob extends BaseJob {
    private static final String TAG = "u4";
    private final static AtomicInteger runCounter = new AtomicInteger(0);

    private final int jobSequence = runCounter.incrementAndGet();
    private final String amount;
    private final double displayAmount;
    private final String merchantId;
    private final String qrCode;
    private final String fullQr;
    private final String reference;
    private final String recipient;
    private final String password;
    private int attempts;

    public InAppPayQrJob(String amount, String recipient, String password, String merchantId, String qrCode, String fullQr, double displayAmount, String reference) {
        this.amount = amount;
        this.recipient = recipient;
        this.password = password;
        this.merchantId = merchantId;
        this.qrCode = qrCode;
        this.fullQr = fullQr;
        this.displayAmount = displayAmount;
        this.reference = reference;
    }

    @Override
    public void l() {
        // do nothing
    }

    @Override
    public void n() throws Throwable {
        // Only the most recently created instance of this job runs.
        if (jobSequence != runCounter.get()) {
            return;
        }

        attempts++;

        try {
            final a0_2 http = new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            final SharedPreferences sharedPref = b().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            final String deviceId = sharedPref.getString(DEVICE_ID, "");

            final String url = BASE_URL + INAPP_PAY_QR;
            Log.d(TAG, "INAPP_PAY_QR url: " + url);
            JSONObject params = new JSONObject();
            params.put("amount", amount);

            params.put("merchantId", CryptoUtils.encrypt(merchantId));
            params.put("userEnteredPassword", CryptoUtils.encrypt(password));
            params.put("qrCode", CryptoUtils.encrypt(qrCode));
            params.put("fullQr", CryptoUtils.encrypt(fullQr));
            params.put("reference", CryptoUtils.encrypt(reference));
            params.put("displayAmount", displayAmount);

            // Only the parameter names are logged; the values include the user's password.
            Log.d(TAG, "INAPP_PAY_QR params: " + params.names());

            final y_2 mediaType = y_2.g("text/plain; charset=utf-8");

            final long currentTime = System.currentTimeMillis();

            final d0_2 body = d0_2.d(mediaType, CryptoUtils.encrypt(params.toString()));

            final c0_2 request = new c0_2.a_2()
                    .a(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .k(body)
                    .s(url)
                    .b();

            final String result = CryptoUtils.decrypt(http.b(request).i().a().E());

            Log.d(TAG, "INAPP_PAY_QR result: " + result);
            if (result == null) {

                c_2.c().l(new Article(ERROR, null));
            } else {
                if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                    c_2.c().l(new Article(ERROR, null));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                            String status = jsonObject.getString("status");
                            JSONObject data = jsonObject.getJSONObject("data");
                            final String error = data.getString("code");
                            final String message = data.getString("message");
                            final boolean shouldSaveContact = data.getBoolean("shouldSaveContact");
                            int responseCode = data.getInt("responseCode");
                            ApiError apiError = new ApiError();
                            apiError.setCode(error);
                            apiError.setMessage(message);
                            apiError.setResponseCode(responseCode);


                            c_2.c().l(new Article(status, apiError, amount, "", "", recipient, "", "", shouldSaveContact, false));
                        } else {
                            final JSONObject jsonObjectError = jsonObject.getJSONObject("data");
                            final String error = jsonObjectError.getString("code");
                            final String message = jsonObjectError.getString("message");
                            final int responseCode = jsonObjectError.getInt("responseCode");
                            ApiError response1 = new ApiError();
                            response1.setCode(error);
                            response1.setMessage(message);
                            response1.setResponseCode(responseCode);
                            c_2.c().l(new Article(ERROR, response1));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        c_2.c().l(new Article(ERROR, null));
                    }

                }

            }
        } catch (SocketTimeoutException se) {
            se.printStackTrace();
            c_2.c().l(new Article("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();

            c_2.c().l(new Article(ERROR, null));
        }


    }

    @Override
    protected void m(int cancelReason, Throwable throwable) {
        // do nothing
    }

    @Override
    protected q_2 s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }


}
