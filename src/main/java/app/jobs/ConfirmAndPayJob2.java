/*
 * Resends a fund transfer for an earlier refund record as a queued job and reports each outcome as
 * one DetailedEntry event. onRun builds a JSON body from the constructor values plus the stored
 * device id, encrypts it, posts it with the stored access token, and decrypts the reply. A success
 * reply yields the transaction reference, wallet item id and a small JSON of cashback and surprise
 * points; other replies map to their status, message, an invalid-token refresh, or FAILED.
 * Timeouts get their own status string, and cancellation or a thrown error in the queue also posts
 * ERROR.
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

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.DetailedEntry;

/**
 * Queued job that resends a fund transfer and reports every outcome, including failures, as a
 * DetailedEntry posted through EventBus.getDefault().post(...).
 */
public class ConfirmAndPayJob2 extends BaseJob {
    private static final String TAG = "ConfirmAndPayJob2";
    private int attemptCount;
    /**
     * Shared across all instances; each new job takes the next number, and only the most recently
     * built job is allowed to run.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId = instanceCounter.incrementAndGet();

    /**
     * All request values are fixed at construction, so a re-run after a token refresh sends
     * exactly the same body.
     */
    private final String password, accountName, toAccountNumber, amount, reference, mobileNumber;
    private final int branchId, bankId;
    private final long refundedId;

    public ConfirmAndPayJob2(String password, String accountName, String toAccountNumber, String amount, int branchId, int bankId, String reference, String mobileNumber, long refundedId) {
        this.password = password;
        this.accountName = accountName;
        this.toAccountNumber = toAccountNumber;
        this.amount = amount;
        this.branchId = branchId;
        this.bankId = bankId;
        this.reference = reference;
        this.mobileNumber = mobileNumber;
        this.refundedId = refundedId;
    }

    @Override
    public void onAdded() {

    }

    /**
     * May call itself once after a successful token refresh; the recursive call re-checks the
     * instance guard, so if a newer job was built meanwhile it returns with no event.
     */
    @Override
    public void onRun() throws Throwable {
        //Skip if a newer instance of this job has been created since this one
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) return;
        // 1 on the first pass and 2 on the re-run, which limits the job to one token refresh.
        attemptCount = ++attemptCount;
        try {

            // Timeouts here are 120 seconds each, twice those of the other jobs in this package; a
            // read timeout is caught below as SocketTimeoutException.
            final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).build();
            final SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // The device id and the refund id go into the body as plain values; only the full JSON
            // string is encrypted.
            final String deviceId = mSharedPreferences.getString(AppConstants.DEVICE_ID, "");
            final okhttp3.MediaType MEDIA_TYPE = okhttp3.MediaType.parse("text/plain; charset=utf-8");
            final String requestUrl = AppConstants.BASE_URL + AppConstants.POST_FUND_TRANSFER_RESEND;
            final JSONObject obj = new JSONObject();
            obj.put("refundedId", refundedId);
            obj.put("userEnteredPassword", password);
            obj.put("name", accountName);
            obj.put("toAccountNumber", toAccountNumber);
            obj.put("amount", amount);
            obj.put("branchId", branchId);
            obj.put("bankId", bankId);
            obj.put("deviceId", deviceId);
            obj.put("mobileNumber", mobileNumber);
            // An empty reference, in any case, is replaced by the account name, e.g. reference ""
            // and name "Savings" sends "Savings"; a null reference throws and is reported as
            // ERROR.
            obj.put("reference", (!reference.equalsIgnoreCase("")) ? reference : accountName);

            String json = obj.toString();
            // The encrypted JSON is sent as plain text with UTF-8 charset.
            okhttp3.RequestBody body = okhttp3.RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(json));

            Log.d(TAG, "POST_CONFIRM_AND_PAY url: " + requestUrl);

            final okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, mSharedPreferences.getString(AppConstants.ACCESS_TOKEN, "")).post(body)
                    .url(requestUrl).build();

            // A failed call or missing body throws here and goes to the outer catch blocks.
            String encryptedResult = client.newCall(request).execute().body().string();
            String result = CryptoUtils.decrypt(encryptedResult);

            // Only the reply length and whether it decrypted are written to the debug log.
            Log.d(TAG, "POST_CONFIRM_AND_PAY encryptedResult length: " + (encryptedResult != null ? encryptedResult.length() : 0));
            Log.d(TAG, "POST_CONFIRM_AND_PAY result received: " + (result != null));

            if (result != null) {
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        final JSONObject respObj = new JSONObject(result);
                        // Only a status equal to SUCCESS, ignoring case, counts as success; every
                        // other reply takes the else branch.
                        if (respObj.has("status") && respObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // A missing responseBody gives an empty reference and a missing
                            // walletItemId gives 0.
                            final String transactionRef = respObj.has("responseBody") ? respObj.getString("responseBody") : "";
                            final long walletItemId = respObj.has("walletItemId") ? respObj.getLong("walletItemId") : 0;
                            final JSONObject responseObj = new JSONObject();
                            // Both point values are required: if either key is missing, getDouble
                            // throws, the inner catch posts ERROR, and no SUCCESS event is sent.
                            responseObj.put("cashbackAmountInPoints", respObj.getDouble("cashbackAmountInPoints"));
                            responseObj.put("surpriseAmountInPoints", respObj.getDouble("surpriceAmountInPoints"));
                            org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(AppConstants.SUCCESS, transactionRef, 0, responseObj.toString(), walletItemId));
                        } else {
                            // A non-null status is passed through as the event status with the
                            // message when present, so the invalid-token branch below is reached
                            // only when status is absent or null and there is no message.
                            if (respObj.has("status") && !respObj.isNull("status")) {

                                if (respObj.has("message") && !respObj.isNull("message"))
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(respObj.getString("status"), respObj.getString("message"), 0, "", 0));
                                else
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(respObj.getString("status"), null, 0, "", 0));
                            } else if (respObj.has("message") && respObj.getString("message") != null)
                                org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR, respObj.getString("message"), 0, null, 0));
                            else if (respObj.has("error") && respObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // Trace: attemptCount 1 refreshes and re-runs onRun; a second
                                // invalid token on that pass sees attemptCount 2 and posts ERROR.
                                if (attemptCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                        onRun();
                                    else
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(AppConstants.INVALID_TOKEN, null, 0, null, 0));
                                } else org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR, null, 0, null, 0));
                            } else org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(AppConstants.FAILED, null, 0, null, 0));
                        }
                    } catch (Exception e) {
                        // Reply text that is not valid JSON, or a key with the wrong type, ends
                        // here as ERROR.
                        e.printStackTrace();
                        org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR, null, 0, null, 0));
                    }
                } else org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR, null, 0, null, 0));
            } else org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR, null, 0, null, 0));
        } catch (SocketTimeoutException exx) {
            // A socket timeout is reported with its own status string so subscribers can tell it
            // apart from a general ERROR.
            exx.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry("mcash_account_validation_timeout", null, 0, null, 0));
        } catch (Exception ex) {
            // Any other failure before or during the call, including encryption and preference
            // reads, is reported as ERROR.
            ex.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR, null, 0, null, 0));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // A cancelled job still sends an ERROR event, so a waiting screen gets a reply.
        org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR, null, 0, null, 0));
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Posts ERROR before returning, so a throwable that escapes onRun is also reported; every
        // DetailedEntry in this class passes 0 as its third argument.
        org.greenrobot.eventbus.EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR, null, 0, null, 0));
        return null;
    }
}
