/*
 * Registers the user with an employer and a bank account. The eight constructor values go into a
 * JSON object, the whole JSON text is encrypted with CryptoUtils and posted as plain text with the
 * stored access token, and the reply is decrypted before parsing. Only the newest constructed
 * instance does the request. Outcomes use two event types on the default EventBus: KeyValueText
 * for SUCCESS, INVALID_TOKEN, FAILED and the post-refresh ERROR, and AddShopResult for empty,
 * unavailable or unparsable replies, other exceptions and timeouts. A subscriber therefore needs
 * both types. An INVALID_TOKEN error leads to at most one token refresh and a recursive rerun of
 * onRun.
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
import app.events.AddShopResult;
import app.events.AuthRefreshCompletedEvent;
import app.events.KeyValueText;
import org.greenrobot.eventbus.EventBus;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RegisterEwaJob extends BaseJob {

    private final int jobId;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * Counts onRun calls on this instance, the recursive rerun included; the refresh branch needs
     * it to be below 2.
     */
    private int retryCount;

    private static final String TAG = RegisterEwaJob.class.getSimpleName();

    /**
     * All values are sent as given; a null value makes JSONObject.put drop that key from the JSON.
     */
    private final String fullName, empId, nic, bankId, accountNumber, ewaCompanyId, selfieImage, email;

    public RegisterEwaJob(String fullName, String empId, String nic, String bankId, String accountNumber, String ewaCompanyId, String selfieImage, String email) {
        jobId = instanceCounter.incrementAndGet();
        this.fullName = fullName;
        this.empId = empId;
        this.nic = nic;
        this.bankId = bankId;
        this.accountNumber = accountNumber;
        this.ewaCompanyId = ewaCompanyId;
        this.selfieImage = selfieImage;
        this.email = email;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does the work
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            // An older instance exits here without posting any event.
            return;
        }
        retryCount++;
        try {
            // Timeouts are 120 seconds here, twice the 60 used by the other jobs in this package.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String token = pref.getString(AppConstants.DEVICE_ID, "");

            // The body is ciphertext rather than JSON, so it is labeled text/plain.
            MediaType DOC = MediaType.parse("text/plain; charset=utf-8");
            final String url = AppConstants.BASE_URL + AppConstants.POST_EWA_REGISTRATION;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fullName", fullName);
            jsonObject.put("empId", empId);
            jsonObject.put("nic", nic);
            jsonObject.put("bankId", bankId);
            jsonObject.put("accountNumber", accountNumber);
            jsonObject.put("ewaCompanyId", ewaCompanyId);
            jsonObject.put("selfieImage", selfieImage);
            jsonObject.put("email", email);

            // The complete JSON text, selfieImage included, is encrypted as one string.
            String encryptedJsonObject = CryptoUtils.encrypt(jsonObject.toString());

            RequestBody body = RequestBody.create(DOC, encryptedJsonObject);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            Log.d(TAG, "POST_EWA_REGISTRATION url: " + url);


            String result = client.newCall(request).execute().body().string();

            // The reply is decrypted before the null, empty and unavailable checks, so those
            // checks test the plaintext; if decryption throws, the general catch posts ERROR.
            String jsonObjectStr = CryptoUtils.decrypt(result);

            // This logs the reply still in its encrypted form, not the decrypted text.
            Log.d(TAG, "POST_EWA_REGISTRATION encryptedResult: " + result);

            // Null or empty plaintext is reported as ERROR through AddShopResult, not
            // KeyValueText.
            if (jsonObjectStr == null || jsonObjectStr.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null, 0, ""));
            } else if (jsonObjectStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null, 0, ""));
            } else {
                try {
                    JSONObject responseJson = new JSONObject(jsonObjectStr);

                    if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new KeyValueText(AppConstants.SUCCESS, ""));
                    } else if (responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // The first run sets retryCount to 1, which allows one refresh and rerun;
                        // the rerun sets it to 2, so a second INVALID_TOKEN posts ERROR.
                        if (retryCount < 2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null) {
                                if (refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun encrypts and sends the same fields again and posts
                                    // its own result.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new KeyValueText(AppConstants.INVALID_TOKEN, ""));
                                }
                            } else {
                                EventBus.getDefault().post(new KeyValueText(AppConstants.INVALID_TOKEN, ""));
                            }
                        } else {
                            EventBus.getDefault().post(new KeyValueText(AppConstants.ERROR, ""));
                        }
                    } else if (responseJson.has("data") && !responseJson.isNull("data")) {
                        // Checked after the error branch, so a reply with an INVALID_TOKEN error
                        // is never reported through data; data is passed on as text even when it
                        // is an object.
                        EventBus.getDefault().post(new KeyValueText(AppConstants.FAILED, responseJson.getString("data")));
                    } else {
                        // FAILED with a null message covers replies that have no usable data.
                        EventBus.getDefault().post(new KeyValueText(AppConstants.FAILED, null));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null, 0, ""));
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // SocketTimeoutException is a subclass of Exception, so this handler must stay ahead
            // of the general one.
            EventBus.getDefault().post(new AddShopResult("mcash_account_validation_timeout", null, 0, ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null, 0, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
