/*
 * Sends one donation from a bank account to a charity and reports the outcome through EventBus.
 * The constructor stores the donation details and takes a number from a class-wide counter. onRun
 * checks that number, then builds a JSON body from the fields plus the stored device id, encrypts
 * it and posts it with the stored access token. It then decrypts and parses the reply. A run that
 * passes the instance check ends by posting a Pair2 event holding SUCCESS, or ERROR with the
 * server's message when one is given; exceptions in the request path are turned into that ERROR
 * event rather than thrown.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.Pair2;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class DonateToCampaignJob extends BaseJob {
    /**
     * Placed in the request under the key userEnteredPassword, and it travels only inside the
     * encrypted body.
     */
    private final String password;
    private final String reference, accountId;
    private final String charityId;
    private final double amount;

    private static final String TAG = "DonateToCampaignJob";

    private final int instanceId;
    /**
     * Shared by every DonateToCampaignJob in the process; its current value is the id of the
     * newest one built, which is what onRun compares against.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private int retryCount;

    public DonateToCampaignJob(String password, double amount, String reference, String charityId, String accountId) {
        super();

        // Building a newer instance makes any earlier one skip its request in onRun(), so only the
        // last donation attempt is sent.
        instanceId = instanceCounter.incrementAndGet();

        this.password = password;
        this.amount = amount;
        this.reference = reference;
        this.charityId = charityId;
        this.accountId = accountId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // For example, if two jobs are built in a row they get ids 1 and 2; when job 1 runs the
        // counter reads 2, so it returns here with no request and no event, and only job 2
        // continues.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {// cancel old instances
            return;
        }

        retryCount++;

        try {
            OkHttpClient httpClient;
            // A fresh client is built on every run, and connecting, writing and reading may each
            // wait up to 120 seconds before a timeout exception ends in the ERROR event.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences paymasterSharedPref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // Missing keys fall back to empty strings, so a device id or access token that was
            // never stored is sent as an empty value rather than failing here.
            String deviceId = paymasterSharedPref.getString(AppConstants.DEVICE_ID, "");

            MediaType contentType = MediaType.parse("text/plain; charset=utf-8");
            String requestUrl = AppConstants.BASE_URL + AppConstants.POST_DONATE_TO_CAMPAIGN_FROM_BANK_ACCOUNT;

            JSONObject inJsonObj = new JSONObject();
            inJsonObj.put("userEnteredPassword", password);
            inJsonObj.put("charityId", charityId);
            inJsonObj.put("amount", amount);
            inJsonObj.put("deviceId", deviceId);
            inJsonObj.put("reference", reference);
            inJsonObj.put("accountId", accountId);

            // The whole JSON text, not individual fields, goes through CryptoUtils.encrypt, and
            // the result is sent as the plain-text request body.
            String encryptedContent = CryptoUtils.encrypt(inJsonObj.toString());
            RequestBody requestBody = RequestBody.create(contentType, encryptedContent);

            Request authRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, paymasterSharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(requestUrl)
                    .build();

            // The body is read in full whatever the HTTP status code; only its decrypted contents
            // decide between success and error.
            String encryptedResponse = httpClient.newCall(authRequest).execute().body().string();
            String response = CryptoUtils.decrypt(encryptedResponse);

            // A null from decrypt is reported as ERROR with no message.
            if (response != null) {
                // Any reply containing the TEMPORARILY_UNAVAILABLE marker anywhere is reported as
                // a plain ERROR without being parsed.
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // The comparison ignores case, so any casing of the SUCCESS value counts
                        // as success.
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            EventBus.getDefault().post(new Pair2(AppConstants.SUCCESS, null));
                        } else {
                            // A message key holding JSON null is skipped, so the event carries
                            // null instead of the text "null".
                            if (jsonObject.has("message") && !jsonObject.isNull("message")) {
                                String message = jsonObject.getString("message");
                                EventBus.getDefault().post(new Pair2(AppConstants.ERROR, message));
                            } else {
                                EventBus.getDefault().post(new Pair2(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        // Malformed JSON lands here and is reported the same way as a reply with
                        // no message.
                        e.printStackTrace();
                        EventBus.getDefault().post(new Pair2(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new Pair2(AppConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new Pair2(AppConstants.ERROR, null));
            }
        } catch (SocketTimeoutException e) {
            // Timeouts have their own handler but end in the same ERROR event as any other
            // exception in the request path.
            e.printStackTrace();
            EventBus.getDefault().post(new Pair2(AppConstants.ERROR, null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new Pair2(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun turns the exceptions from its try block into events rather than throwing them, so
        // this hook does not decide the outcome of those failures.
        return null;
    }
}
