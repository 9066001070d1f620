/*
 * Submits an in-app payment for a scanned QR code and reports the outcome as an Article event. The
 * constructor fixes every payment value. onRun encrypts the sensitive values one by one with
 * CryptoUtils, puts them in a JSON object, encrypts that whole JSON text again and sends it as a
 * plain-text PUT with the stored access token. The decrypted reply becomes an ApiError holding the
 * server's code, message and response code. Failures post ERROR, or a separate status on socket
 * timeout. Unlike the other jobs here, there is no token-refresh path.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.CryptoUtils;
import app.events.Article;
import app.model.ApiError;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import static app.config.AppConstants.*;

public class InAppPayQrJob extends BaseJob {
    private static final String TAG = "InAppPayQrJob";
    private final static AtomicInteger runCounter = new AtomicInteger(0);

    /**
     * Compared with the shared counter in onRun, so only the newest payment job built sends a
     * request; older instances return silently.
     */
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

    /**
     * Several parameters are Strings in an order that differs from the field order, so swapping
     * two at a call site still compiles and sends the wrong values; callers must follow this exact
     * order.
     */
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
    public void onAdded() {
        // do nothing
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job runs.
        if (runCounter.get() != 0 && jobSequence != runCounter.get()) {
            return;
        }

        attempts++;

        try {
            final OkHttpClient http = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            final SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            final String deviceId = sharedPref.getString(DEVICE_ID, "");

            final String url = BASE_URL + INAPP_PAY_QR;
            Log.d(TAG, "INAPP_PAY_QR url: " + url);
            JSONObject params = new JSONObject();
            // The amount is sent as given and displayAmount as a JSON number; only the merchant
            // id, password, QR data and reference are encrypted one by one.
            params.put("amount", amount);

            params.put("merchantId", CryptoUtils.encrypt(merchantId));
            params.put("userEnteredPassword", CryptoUtils.encrypt(password));
            params.put("qrCode", CryptoUtils.encrypt(qrCode));
            params.put("fullQr", CryptoUtils.encrypt(fullQr));
            params.put("reference", CryptoUtils.encrypt(reference));
            params.put("displayAmount", displayAmount);

            // Only the parameter names are logged; the values include the user's password.
            Log.d(TAG, "INAPP_PAY_QR params: " + params.names());

            final MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            final long currentTime = System.currentTimeMillis();

            // The parameter object, which already holds encrypted fields, is encrypted again as
            // one string, which is why the body is typed text/plain rather than JSON.
            final RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(params.toString()));

            final Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url)
                    .build();

            // A null from decrypt is treated like any other unreadable reply and is posted as
            // ERROR below.
            final String result = CryptoUtils.decrypt(http.newCall(request).execute().body().string());

            Log.d(TAG, "INAPP_PAY_QR result: " + result);
            if (result == null) {

                EventBus.getDefault().post(new Article(ERROR, null));
            } else {
                // Here an unavailable service is posted as plain ERROR, not as
                // TEMPORARILY_UNAVAILABLE as in the other jobs, so listeners cannot tell it apart
                // from other failures.
                if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new Article(ERROR, null));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Success needs a status key equal to SUCCESS, ignoring case. The posted
                        // status is the server's own string, so its casing can differ from the
                        // constant.
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                            String status = jsonObject.getString("status");
                            JSONObject data = jsonObject.getJSONObject("data");
                            final String error = data.getString("code");
                            final String message = data.getString("message");
                            // Every one of these keys is required: a missing one throws
                            // JSONException, and the inner catch posts ERROR with no ApiError,
                            // even though the reply reported success.
                            final boolean shouldSaveContact = data.getBoolean("shouldSaveContact");
                            int responseCode = data.getInt("responseCode");
                            ApiError apiError = new ApiError();
                            apiError.setCode(error);
                            apiError.setMessage(message);
                            apiError.setResponseCode(responseCode);


                            EventBus.getDefault().post(new Article(status, apiError, amount, "", "", recipient, "", "", shouldSaveContact, false));
                        } else {
                            // Any non-success reply, including one with no status, must carry the
                            // same data object; if data is absent, the throw is caught below and a
                            // bare ERROR is posted.
                            final JSONObject jsonObjectError = jsonObject.getJSONObject("data");
                            final String error = jsonObjectError.getString("code");
                            final String message = jsonObjectError.getString("message");
                            final int responseCode = jsonObjectError.getInt("responseCode");
                            ApiError apiError = new ApiError();
                            apiError.setCode(error);
                            apiError.setMessage(message);
                            apiError.setResponseCode(responseCode);
                            EventBus.getDefault().post(new Article(ERROR, apiError));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        EventBus.getDefault().post(new Article(ERROR, null));
                    }

                }

            }
        } catch (SocketTimeoutException se) {
            // This catch must stay above the general Exception catch, because
            // SocketTimeoutException is a subclass and Java rejects an unreachable catch. It lets
            // a timeout be reported with its own status string.
            se.printStackTrace();
            EventBus.getDefault().post(new Article("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();

            EventBus.getDefault().post(new Article(ERROR, null));
        }


    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // do nothing
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Exceptions are all caught inside onRun, so this hook only sees throwables that are not
        // Exceptions.
        return null;
    }


}
