/*
 * Asks the server to send a one-time password for transferring an amount to a bank account, then
 * posts a JsonEntryC with the server's status and, where relevant, a data payload. The request
 * body is a JSON object encrypted with CryptoUtils and sent as text/plain, the reply is decrypted
 * before parsing, and the device id and access token come from shared preferences. Known statuses
 * are forwarded as named codes; any other status is passed through with its data wrapped as a
 * message. No token refresh is attempted here, and any exception yields FAILED.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.JsonEntryC;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Extends the queue's Job directly, so it supplies its own parameters in the constructor and has
 * no refreshAuthToken or retry counter.
 */
public class RequestOtpJob extends com.birbit.android.jobqueue.Job {
    private static final String TAG = "RequestOtpJob";
    private static final AtomicInteger runCounter  = new AtomicInteger(0);
    private final int runId = runCounter.incrementAndGet();

    private final String amount;
    private final String accountNumber;
    private final String bankName;


    public RequestOtpJob(String amount, String ac, String bank) {
        // Priority 1, held until a network is available, and persisted by the queue so the job can
        // outlive the process.
        super(new com.birbit.android.jobqueue.Params(1).requireNetwork().persist());
        this.amount = amount;
        this.accountNumber = ac;
        this.bankName = bank;
    }

   
    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int currentRun, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the newest job of this class sends a request; older ones return without posting.
        if (runCounter.get() != 0 && runId != runCounter.get()) return;

        try {

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // An absent device id is sent as an empty string.
            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");

            OkHttpClient client = new OkHttpClient();

            String url = AppConstants.BASE_URL + AppConstants.MT_REQUEST_OTP;

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            JSONObject object = new JSONObject();

            object.put("amount", amount);
            object.put("deviceId", deviceId);
            object.put("accountNumber", accountNumber);
            object.put("bank", bankName);

            // The whole JSON payload is encrypted, so the server receives ciphertext labelled as
            // plain text.
            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(object.toString()));

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String resp = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            if (!resp.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject jsonObject = new JSONObject(resp);

                // getString throws when status is missing, so a reply without it ends in FAILED.
                String status = jsonObject.getString("status");

                if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                    JSONObject data = jsonObject.getJSONObject("data");

                    // Forwards the server's data object as is for subscribers to read.
                    EventBus.getDefault().post(new JsonEntryC(AppConstants.SUCCESS, data));

                } else if (status != null && status.equalsIgnoreCase(AppConstants.RETURNING_USER_NEW_DEVICE)){

                    JSONObject data = jsonObject.getJSONObject("data");

                    EventBus.getDefault().post(new JsonEntryC(AppConstants.RETURNING_USER_NEW_DEVICE, data));

                } else if (status != null && status.equalsIgnoreCase("invalid_mobile_number_format")) {

                    EventBus.getDefault().post(new JsonEntryC("invalid_mobile_number_format", null));

                } else if (status != null && status.equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED) ) {

                    EventBus.getDefault().post(new JsonEntryC(AppConstants.LIMIT_EXCEEDED, null));

                } else if (status != null && status.equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {

                    EventBus.getDefault().post(new JsonEntryC("mobile_number_or_device_id_blacklisted", null));

                } else if (status != null && status.equalsIgnoreCase("invalid_friend")) {

                    EventBus.getDefault().post(new JsonEntryC("invalid_friend", null));

                } else {

                    // catch-all for any other status

                    JSONObject data = new JSONObject();

                    // Data is forwarded only if present, not JSON null and not empty; for
                    // {"status":"x","data":"Try later"} subscribers get status x with
                    // {"message":"Try later"}, while an empty data string gives a null payload.
                    if (jsonObject.has("data") && !jsonObject.isNull("data") &&
                            !jsonObject.getString("data").equalsIgnoreCase("")) {

                        data.put("message", jsonObject.getString("data"));

                        EventBus.getDefault().post(new JsonEntryC(status, data));

                    } else {

                        EventBus.getDefault().post(new JsonEntryC(status, null));

                    }
                }

            } else {

                EventBus.getDefault().post(new JsonEntryC(AppConstants.TEMPORARILY_UNAVAILABLE, null));

            }

        } catch (Exception ex) {

            ex.printStackTrace();

            // Network, encryption and parsing failures all post FAILED, not ERROR as the other
            // jobs do.
            EventBus.getDefault().post(new JsonEntryC(AppConstants.FAILED, null));
        }

    }
}
