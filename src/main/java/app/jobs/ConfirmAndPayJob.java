/*
 * Sends a points-funded money transfer to a bank account. It checks that it is the newest instance
 * and builds a JSON request with the user-entered password, recipient, amount, bank and branch
 * ids, device id and mobile number. It encrypts the request, posts it with the stored access
 * token, then decrypts and sorts the reply. Every outcome is posted as a DetailedEntry event on
 * the default EventBus, carrying a status, optional text, a points JSON and a wallet item id. An
 * INVALID_TOKEN error allows one refresh and rerun, and a socket timeout gets its own status. The
 * queue's cancel and rerun-on-throwable callbacks also post ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.DetailedEntry;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ConfirmAndPayJob extends BaseJob {

    private static final String TAG = "ConfirmAndPayJob";
    private static final AtomicInteger serialCounter = new AtomicInteger(0);
    /**
     * Taken from the shared counter at construction. onRun proceeds only while this equals the
     * counter's current value, so building a second transfer job makes any earlier job that has
     * not yet run return without posting.
     */
    private final int jobSerial = serialCounter.incrementAndGet();
    /**
     * Counts runs, including the rerun after a refresh. A refresh is only attempted while this is
     * below 2.
     */
    private int attempts;

    private final String password;
    private final String recipientName;
    private final String toAccountNumber;
    private final String amount;
    private final int branchId;
    private final int bankId;
    private final String reference;
    private final String mobileNumber;

    public ConfirmAndPayJob(String password, String recipientName,
                            String toAccountNumber, String amount, int branchId, int bankId,
                            String reference, String mobileNumber) {
        this.password = password;
        this.recipientName = recipientName;
        this.toAccountNumber = toAccountNumber;
        this.amount = amount;
        this.branchId = branchId;
        this.bankId = bankId;
        this.reference = reference;
        this.mobileNumber = mobileNumber;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type does any work
        if (serialCounter.get() != 0 && jobSerial != serialCounter.get()) {
            return;
        }

        attempts++;

        try {

            // Timeouts here are 120 seconds, twice those of the other jobs, so a slow transfer
            // waits longer before reaching the SocketTimeoutException path.
            OkHttpClient client = new OkHttpClient.Builder()

                    .connectTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences settings = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // Falls back to an empty string when no device id was saved.
            String device_id = settings.getString(AppConstants.DEVICE_ID, "");

            MediaType HTML = MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POST_MONEY_TRANSFER_TO_ACCOUNT_BY_POINTS;

            JSONObject json = new JSONObject();

            json.put("userEnteredPassword", password);
            // Always sent empty by this job.
            json.put("jpAccountDeviceId", "");
            json.put("name", recipientName);
            json.put("toAccountNumber", toAccountNumber);
            json.put("amount", amount);
            json.put("branchId", branchId);
            json.put("bankId", bankId);
            json.put("deviceId", device_id);
            json.put("mobileNumber", mobileNumber);
            // When the reference is empty, the recipient name is sent in its place. A null
            // reference throws here, and the outer catch posts ERROR.
            json.put("reference", (reference.equalsIgnoreCase("") ? recipientName : reference));

            RequestBody formBody = RequestBody.create(HTML, CryptoUtils.encrypt(json.toString()));

            Log.d(TAG, "POST_CONFIRM_AND_PAY url: " + url);

            // The reply is decrypted before any inspection. A timeout while executing the call
            // happens here, outside the inner try, so it reaches the SocketTimeoutException
            // handler.
            String res = CryptoUtils.decrypt(client.newCall(new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, settings.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(formBody)
                    .url(url)
                    .build()).execute().body().string());

            Log.d(TAG, "POST_CONFIRM_AND_PAY result received");

            // Guards against a null from CryptoUtils.decrypt; such a reply posts ERROR.
            if (res != null) {

                // A reply containing TEMPORARILY_UNAVAILABLE is reported as plain ERROR here, not
                // with its own status as in the other jobs.
                if (!res.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject jObjectRes = new JSONObject(res);

                        // Branch order matters: SUCCESS first, then any other non-null status,
                        // then a bare message, and only then the INVALID_TOKEN error. So a reply
                        // carrying both a message and that error is reported as ERROR with the
                        // message and never triggers a refresh.
                        if (jObjectRes.has("status") && jObjectRes.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = AppConstants.SUCCESS;
                            String result = "";
                            // Stays 0, and result stays empty, when the reply lacks those keys.
                            long walletItemID = 0;

                            if (jObjectRes.has("responseBody")) {
                                result = jObjectRes.getString("responseBody");
                            }

                            if (jObjectRes.has("walletItemId")) {
                                walletItemID = jObjectRes.getLong("walletItemId");
                            }

                            JSONObject pointsJson = new JSONObject();
                            // Both point amounts are required: getDouble throws when either is
                            // missing, so a SUCCESS reply without them ends in the inner catch as
                            // ERROR. The reply key surpriceAmountInPoints is republished as
                            // surpriseAmountInPoints.
                            pointsJson.put("cashbackAmountInPoints", jObjectRes.getDouble("cashbackAmountInPoints"));
                            pointsJson.put("surpriseAmountInPoints", jObjectRes.getDouble("surpriceAmountInPoints"));

                            DetailedEntry codeParam = new DetailedEntry(status, result, 0, pointsJson.toString(), walletItemID);
                            EventBus.getDefault().post(codeParam);

                        } else if (jObjectRes.has("status") && !jObjectRes.isNull("status")) {
                            if (jObjectRes.has("message") && !jObjectRes.isNull("message")) {
                                DetailedEntry codeParam = new DetailedEntry(jObjectRes.getString("status"), jObjectRes.getString("message"), 0, "", 0);
                                EventBus.getDefault().post(codeParam);
                            } else {
                                DetailedEntry codeParam = new DetailedEntry(jObjectRes.getString("status"), null, 0, "", 0);
                                EventBus.getDefault().post(codeParam);
                            }
                        } else if (jObjectRes.has("message") && jObjectRes.getString("message") != null) {
                            DetailedEntry codeParam = new DetailedEntry(AppConstants.ERROR, jObjectRes.getString("message"), 0, null, 0);
                            EventBus.getDefault().post(codeParam);
                        } else if (jObjectRes.has("error") && jObjectRes.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            if (attempts < 2) {

                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                // The rerun repeats the serial check and raises attempts to 2, so
                                // a second INVALID_TOKEN reply posts ERROR rather than refreshing
                                // again.
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // those with superseded jobs will be ignored in next run
                                    onRun();
                                } else {
                                    DetailedEntry codeParam = new DetailedEntry(AppConstants.INVALID_TOKEN, null, 0, null, 0);
                                    EventBus.getDefault().post(codeParam);
                                }

                            } else {
                                DetailedEntry codeParam = new DetailedEntry(AppConstants.ERROR, null, 0, null, 0);
                                EventBus.getDefault().post(codeParam);
                            }

                        } else {
                            // Reached when the reply has no status, no message and no
                            // INVALID_TOKEN error.
                            DetailedEntry codeParam = new DetailedEntry(AppConstants.FAILED, null, 0, null, 0);
                            EventBus.getDefault().post(codeParam);
                        }
                    } catch (Exception e) {
                        // Parsing failures, such as a reply that is not JSON, end here as ERROR
                        // without leaving the outer try.
                        e.printStackTrace();
                        DetailedEntry codeParam = new DetailedEntry(AppConstants.ERROR, null, 0, null, 0);
                        EventBus.getDefault().post(codeParam);
                    }

                } else {
                    DetailedEntry codeParam = new DetailedEntry(AppConstants.ERROR, null, 0, null, 0);
                    EventBus.getDefault().post(codeParam);
                }

            } else {
                DetailedEntry codeParam = new DetailedEntry(AppConstants.ERROR, null, 0, null, 0);
                EventBus.getDefault().post(codeParam);
            }

        } catch (SocketTimeoutException e1) {
            // This handler must come before the general Exception one because
            // SocketTimeoutException is a subclass. A timed-out call posts the distinct status
            // mcash_account_validation_timeout.
            e1.printStackTrace();
            DetailedEntry codeParam = new DetailedEntry("mcash_account_validation_timeout", null, 0, null, 0);
            EventBus.getDefault().post(codeParam);
        } catch (Exception e) {
            e.printStackTrace();
            DetailedEntry codeParam = new DetailedEntry(AppConstants.ERROR, null, 0, null, 0);
            EventBus.getDefault().post(codeParam);
        }

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Listeners waiting for a DetailedEntry also receive ERROR when the queue cancels this
        // job.
        DetailedEntry codeParam = new DetailedEntry(AppConstants.ERROR, null, 0, null, 0);
        EventBus.getDefault().post(codeParam);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Posts ERROR before answering the queue, so a throwable that escapes onRun still produces
        // an event.
        DetailedEntry codeParam = new DetailedEntry(AppConstants.ERROR, null, 0, null, 0);
        EventBus.getDefault().post(codeParam);
        return null;
    }
}
