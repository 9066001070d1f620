/*
 * Sends an encrypted device-signature check for a user account to the server and reports the
 * outcome as a CodeLabel event on the default EventBus. The constructor captures the account,
 * device and user ids plus a flag that picks one of two endpoints. onRun encrypts each id and then
 * the whole JSON body, posts it with the stored access token, decrypts the reply and maps its
 * status to an event. A static counter shared by all instances lets only the newest job send
 * anything, and exceptions raised in onRun are turned into events rather than rethrown.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.CodeLabel;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class CheckDeviceSignatureJob extends BaseJob  {
    private final String userAccountId;
    private static final String TAG = "CheckDeviceSignatureJob";
    /**
     * Shared by every instance; each constructor call takes the next value, so the highest id
     * always belongs to the most recently built job.
     */
    private static final AtomicInteger jobSequence = new AtomicInteger(0);
    private final String deviceId;
    private final String userId;
    /**
     * True sends to the receive-money endpoint, false to the plain device-signature endpoint.
     */
    private final boolean receiveMoney;
    /**
     * Fixed at construction, not at run time: if jobs 1, 2 and 3 are built before any of them
     * runs, only job 3 passes the check in onRun.
     */
    private final int jobId = jobSequence.incrementAndGet();
    private int runCount;

    public CheckDeviceSignatureJob(String accountId, String deviceId,
                                   String userId, boolean receiveMoney) {
        this.userAccountId = accountId;
        this.deviceId = deviceId;
        this.userId = userId;
        this.receiveMoney = receiveMoney;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (jobSequence.get() != 0 && jobId != jobSequence.get()) {
            // A superseded job ends here without posting any event, so subscribers hear only from
            // the newest job.
            return;
        }
        runCount++;

        try {
            // A new client is built for each run with 60-second connect, write and read timeouts;
            // a timeout surfaces as SocketTimeoutException and is reported by its own catch below.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL;
            if (!receiveMoney)
                url += AppConstants.POST_JUST_PAY_ACCOUNT_DEVICE_SIGNATURE;
            else url += AppConstants.POST_JUST_PAY_ACCOUNT_DEVICE_SIGNATURE_TO_RECEIVE_MONEY;
            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            JSONObject jsonRequest = new JSONObject();
            // Each id is encrypted on its own, and the JSON text is then encrypted again as a
            // whole, so the server receives a single encrypted plain-text body.
            jsonRequest.put("jpUserAccountId", CryptoUtils.encrypt(userAccountId));
            jsonRequest.put("jpUserId", CryptoUtils.encrypt(userId));
            jsonRequest.put("jpUserDeviceId", CryptoUtils.encrypt(deviceId));

            RequestBody body = RequestBody.create(MEDIA_TYPE,
                    CryptoUtils.encrypt(jsonRequest.toString()));

            Request request;

            // The Authorization header carries the saved access token, or an empty string when
            // none is stored.
            request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // The reply is decrypted before any check; a null result from decrypt, or a reply
            // containing the temporarily-unavailable marker, ends the run with an ERROR event.
            String responseBody = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());
            if (responseBody == null) {
                EventBus.getDefault().post(new CodeLabel(AppConstants.ERROR, "", 0, 0));
                return;
            }
            if (responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new CodeLabel(AppConstants.ERROR, "", 0, 0));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                if (jsonObject.has("status")) {
                    String status = jsonObject.getString("status");
                    // Missing fields fall back to 0 accounts and an empty account id, so a success
                    // reply without them still posts CodeLabel(status, "", 0, 0).
                    int noOfAccounts = jsonObject.has("noOfAccounts") ? jsonObject.getInt("noOfAccounts") : 0;
                    String validatedAccountId = jsonObject.has("jpUserAccountId") ? jsonObject.getString("jpUserAccountId") : "";
                    if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new CodeLabel(status, validatedAccountId, 0, noOfAccounts));
                    } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {
                        // An error status with a data field forwards that data and the reply's
                        // responseCode; if responseCode is absent, getInt throws and the inner
                        // catch posts a plain ERROR instead.
                        if (jsonObject.has("data") && jsonObject.getString("data") != null) {
                            int responseCode = jsonObject.getInt("responseCode");
                            EventBus.getDefault().post(new CodeLabel(status, jsonObject.getString("data"), responseCode, noOfAccounts));
                        }
                        else  {
                            EventBus.getDefault().post(new CodeLabel(AppConstants.FAILURE, "", 0, noOfAccounts));
                        }
                    } else EventBus.getDefault().post(new CodeLabel(AppConstants.FAILURE, "", 0, noOfAccounts));
                } else {
                    if (jsonObject.getString("status").equalsIgnoreCase(AppConstants.FAILURE))
                        EventBus.getDefault().post(new CodeLabel(AppConstants.FAILURE, "", 0, 0));
                    else if (jsonObject.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS))
                        EventBus.getDefault().post(new CodeLabel(AppConstants.INSUFFICIENT_FUNDS, "", 0, 0));
                    else {
                        EventBus.getDefault().post(new CodeLabel(AppConstants.ERROR, "", 0, 0));

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or field-read failure in the reply ends as a generic ERROR event with
                // empty text and zero counts.
                EventBus.getDefault().post(new CodeLabel(AppConstants.ERROR, "", 0, 0));

            }
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts get their own label so subscribers can tell a slow server from other
            // failures; Java requires this more specific catch to come before the Exception catch.
            EventBus.getDefault().post(new CodeLabel("mcash_account_validation_timeout", "", 0 , 0));
        }
        catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CodeLabel(AppConstants.ERROR, "", 0, 0));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself and posts an event, so only non-Exception
        // throwables can reach this hook.
        return null;
    }
}
