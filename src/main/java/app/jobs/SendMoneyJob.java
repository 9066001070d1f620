/*
 * Submits a money transfer to either an account or a wallet endpoint and posts the outcome as an
 * ApiResponse event with a status, message, response code and extra data. onRun builds a JSON
 * body, encrypts it with CryptoUtils, POSTs it with the stored access token and decrypts the
 * reply. A success reply is reduced to cashback and surprise point amounts packed into a JSON
 * string. A reply with a message posts ERROR with that message, and an invalid-token reply
 * triggers one token refresh and a second onRun. A socket timeout posts its own status, separate
 * from ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ApiResponse;
import app.events.AuthRefreshCompletedEvent;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.DEVICE_ID;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.POST_SEND_MONEY_BY_ACCOUNT;
import static app.config.AppConstants.POST_SEND_MONEY_BY_WALLET;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class SendMoneyJob extends BaseJob {

    private static final String TAG = "SendMoneyJob";

    /**
     * All instances share this counter, and each constructor takes the next value, so only the
     * newest SendMoneyJob passes the check in onRun.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    private final int jobId;
    private final String amount;
    /**
     * 0 means no account device. The body then sends an empty string in place of a number.
     */
    private final long accountDeviceId;
    private final String reference;
    private final String mobileNumber;
    /**
     * 1 selects the account endpoint, and any other value selects the wallet endpoint.
     */
    private final int paymentType;
    private final String password;
    /**
     * Counts onRun calls on this instance, including the nested call after a refresh. This limits
     * the transfer to one resend after a token refresh.
     */
    private int attemptCount;

    public SendMoneyJob(
            String password,
            long accountDeviceId,
            String amount,
            String reference,
            String mobileNumber,
            int paymentType
    ) {
        this.jobId = idCounter.incrementAndGet();
        this.password = password;
        this.amount = amount;
        this.accountDeviceId = accountDeviceId;
        this.reference = reference;
        this.mobileNumber = mobileNumber;
        this.paymentType = paymentType;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        String payload = "";
        // Returns without posting unless this is the most recently constructed SendMoneyJob. The
        // counter is at least 1 once an instance exists.
        if (idCounter.get() != 0 && this.jobId != idCounter.get()) return;
        attemptCount++;
        try {
            String encryptedResult;
            // Timeouts are 120 seconds for connect, write and read. A SocketTimeoutException from
            // any of these is reported separately at the bottom.
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // Falls back to an empty string when no device id is stored. The value goes into the
            // request body, not a header.
            String deviceId = preferences.getString(DEVICE_ID, "");

            // The body is sent as text/plain because it carries the encrypted string, not raw
            // JSON.
            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("text/plain; charset=utf-8");
            String url = BASE_URL;

            // For example, paymentType 1 gives BASE_URL + POST_SEND_MONEY_BY_ACCOUNT, while 0 or 2
            // give BASE_URL + POST_SEND_MONEY_BY_WALLET.
            if (paymentType == 1) {
                url += POST_SEND_MONEY_BY_ACCOUNT;
            } else {
                url += POST_SEND_MONEY_BY_WALLET;
            }

            JSONObject sendMoneyJsonObj = new JSONObject();
            sendMoneyJsonObj.put("userEnteredPassword", password);
            // A nonzero id such as 42 is sent as the JSON number 42, and 0 is sent as "".
            if (accountDeviceId != 0)
                sendMoneyJsonObj.put("jpAccountDeviceId", accountDeviceId);
            else
                sendMoneyJsonObj.put("jpAccountDeviceId", "");

            sendMoneyJsonObj.put("mobileNumber", mobileNumber);
            sendMoneyJsonObj.put("amount", amount);
            sendMoneyJsonObj.put("deviceId", deviceId);
            sendMoneyJsonObj.put("reference", reference);

            // The whole JSON object, including the entered password, is encrypted, and the
            // encrypted text is the request body.
            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, CryptoUtils.encrypt(sendMoneyJsonObj.toString()));
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            // Blocks until the reply arrives or a timeout fires. A timeout throws
            // SocketTimeoutException, which is caught separately below.
            encryptedResult = client.newCall(request).execute().body().string();

            payload = CryptoUtils.decrypt(encryptedResult);

            // A null decrypt result and the unavailable marker both post ERROR with a null
            // message. This job has no separate unavailable status.
            if (payload == null) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new ApiResponse(AppConstants.ERROR, null, 0, ""));
            } else if (payload.contains(TEMPORARILY_UNAVAILABLE)) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new ApiResponse(AppConstants.ERROR, null, 0, ""));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(payload);

                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String message = "";

                        // responseBody and responseCode are optional and default to "" and 0.
                        // getInt throws if responseCode is present but not numeric.
                        if (jsonObject.has("responseBody")) {
                            message = jsonObject.getString("responseBody");
                        }

                        int responseCode = 0;

                        if (jsonObject.has("responseCode")) {
                            responseCode = jsonObject.getInt("responseCode");
                        }

                        JSONObject data = new JSONObject();
                        // getDouble throws when either points field is missing or not numeric. The
                        // catch below then turns a success reply into ERROR.
                        data.put("cashbackAmountInPoints", jsonObject.getDouble("cashbackAmountInPoints"));
                        // Reads the reply key "surpriceAmountInPoints" and writes its value under
                        // "surpriseAmountInPoints" in the posted data.
                        data.put("surpriseAmountInPoints", jsonObject.getDouble("surpriceAmountInPoints"));
                        // The data is posted as a JSON string, for example
                        // {"cashbackAmountInPoints":5.0,"surpriseAmountInPoints":0.0}, and
                        // listeners must parse it again.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new ApiResponse(AppConstants.SUCCESS, message, responseCode, data.toString()));
                    } else if (jsonObject.has("message") && jsonObject.getString("message") != null) {

                        int responseCode = 0;

                        if (jsonObject.has("responseCode")) {
                            responseCode = jsonObject.getInt("responseCode");
                        }
                        // This message check comes before the invalid-token check. A non-success
                        // reply that carries both a message and an INVALID_TOKEN error therefore
                        // posts ERROR with the message and is never refreshed.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new ApiResponse(AppConstants.ERROR, jsonObject.getString("message"), responseCode, ""));
                    } else {
                        if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // On the first pass attemptCount is 1, so the token is refreshed and
                            // the transfer is resent with attemptCount 2. A second INVALID_TOKEN
                            // posts ERROR.
                            if (attemptCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The nested run builds and sends a new request and posts its
                                    // own event, so this branch posts nothing itself.
                                    onRun();
                                } else {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new ApiResponse(AppConstants.INVALID_TOKEN, null, 0, ""));
                                }
                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new ApiResponse(AppConstants.ERROR, null, 0, ""));
                            }
                        } else {
                            // A non-success reply with neither a message nor an INVALID_TOKEN
                            // error posts FAILED, which listeners see as distinct from ERROR.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new ApiResponse(AppConstants.FAILED, null, 0, ""));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ApiResponse(AppConstants.ERROR, null, 0, ""));
                }
            }
        } catch (SocketTimeoutException exception) {
            exception.printStackTrace();
            // A timeout posts this literal status instead of ERROR, so listeners must compare
            // against exactly this text.
            org.greenrobot.eventbus.EventBus.getDefault().post(new ApiResponse("mcash_account_validation_timeout", null, 0, ""));
        } catch (Exception exception) {
            exception.printStackTrace();
            // Covers JSON building, encryption and other I/O failures outside the inner parse
            // block, all reported as ERROR with no message.
            org.greenrobot.eventbus.EventBus.getDefault().post(new ApiResponse(AppConstants.ERROR, null, 0, ""));
        }
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
