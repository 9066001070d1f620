/*
 * Registers a user with a bank account. onRun checks that it is the newest instance and encrypts
 * each personal field (names, nic, email, phone, account number, bank code) one by one. It wraps
 * them in JSON, encrypts the whole JSON again and posts it with the stored access token. The
 * decrypted reply is sorted by its status, and each outcome is posted on the default EventBus as a
 * CodedCountRecord of status, text and code. Unlike the other jobs, this one has no token-refresh
 * path. Socket timeouts get their own status, and other exceptions become ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.CodedCountRecord;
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

public class JustPayUserCreateJob extends BaseJob {

    private static final String TAG = "JustPayUserCreateJob";
    /**
     * Bumped by each constructor. A job whose serial is no longer the latest skips its run and
     * posts nothing.
     */
    private static final AtomicInteger serialCounter = new AtomicInteger(0);
    private final int jobSerial = serialCounter.incrementAndGet();
    private int attempts;

    private final String firstName;
    private final String lastName;
    private final String nic;
    private final String email;
    private final String phoneNumber;
    private final String accountNumber;
    private final String bankCode;

    public JustPayUserCreateJob(String firstName, String lastName,
                                String nic, String email, String phoneNumber, String accountNumber, String bankCode) {

        this.firstName = firstName;
        this.lastName = lastName;
        this.nic = nic;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.accountNumber = accountNumber;
        this.bankCode = bankCode;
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
            // A new client with 60-second timeouts is built on every run.
            OkHttpClient client = new OkHttpClient.Builder()

                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_JUST_PAY_USER_CREATE;

            Log.d(TAG, "POST_JUST_PAY_USER_CREATE url: " + url);

            MediaType HTML = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences settings = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject json = new JSONObject();
            // Each field is encrypted separately, and the finished JSON is encrypted again before
            // sending. The server therefore receives one outer ciphertext whose plaintext holds
            // per-field ciphertexts.
            json.put("firstName", CryptoUtils.encrypt(firstName));
            json.put("lastName", CryptoUtils.encrypt(lastName));
            json.put("nic", CryptoUtils.encrypt(nic));
            json.put("email", CryptoUtils.encrypt(email));
            json.put("phoneNumber", CryptoUtils.encrypt(phoneNumber));
            json.put("accountNumber", CryptoUtils.encrypt(accountNumber));
            json.put("bankCode", CryptoUtils.encrypt(bankCode));

            // The body is the encrypted string, labelled text/plain.
            RequestBody formBody = RequestBody.create(HTML, CryptoUtils.encrypt(json.toString()));

            // Decryption happens before the null and TEMPORARILY_UNAVAILABLE checks, so those
            // checks run on plaintext. A timeout in execute goes to the outer
            // SocketTimeoutException handler.
            String res = CryptoUtils.decrypt(client.newCall(new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, settings.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(formBody)
                    .url(url)
                    .build()).execute().body().string());

            Log.d(TAG, "POST_JUST_PAY_USER_CREATE result: " + res);

            // A null from decrypt posts ERROR.
            if (res != null) {

                // A TEMPORARILY_UNAVAILABLE reply is reported as ERROR, not with its own status.
                if (!res.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {
                        JSONObject jObjectRes = new JSONObject(res);

                        if (jObjectRes.has("status")) {

                            String status = jObjectRes.getString("status");

                            // Comparisons ignore case, and the SUCCESS and ERROR branches post the
                            // reply's own status string, so its case is whatever the server sent.
                            if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                                // On success the data field holds a second ciphertext, which is
                                // decrypted and posted with code 0.
                                String result = CryptoUtils.decrypt(jObjectRes.getString("data"));
                                CodedCountRecord codeParam = new CodedCountRecord(status, result, 0);
                                EventBus.getDefault().post(codeParam);

                            } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {

                                if (jObjectRes.has("data") && jObjectRes.getString("data") != null) {
                                    // Unlike the success data, the error data is forwarded without
                                    // decryption, together with responseCode, which defaults to 0
                                    // when absent. Example: a reply with an ERROR status, data x
                                    // and responseCode 12 posts that status, x and 12.
                                    String response_body = (jObjectRes.getString("data"));
                                    int response_code = 0;
                                    if (jObjectRes.has("responseCode")) {
                                        response_code = jObjectRes.getInt("responseCode");
                                    }
                                    CodedCountRecord codeParam = new CodedCountRecord(status, response_body, response_code);
                                    EventBus.getDefault().post(codeParam);
                                } else {
                                    CodedCountRecord codeParam = new CodedCountRecord(AppConstants.FAILURE, "", 0);
                                    EventBus.getDefault().post(codeParam);
                                }
                            } else if (status.equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                                // INSUFFICIENT_FUNDS is passed on with empty text and code 0, and
                                // any other status becomes FAILURE.
                                CodedCountRecord codeParam = new CodedCountRecord(AppConstants.INSUFFICIENT_FUNDS, "", 0);
                                EventBus.getDefault().post(codeParam);
                            } else {
                                CodedCountRecord codeParam = new CodedCountRecord(AppConstants.FAILURE, "", 0);
                                EventBus.getDefault().post(codeParam);
                            }

                        } else {
                            if (jObjectRes.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) {
                                CodedCountRecord codeParam = new CodedCountRecord(AppConstants.FAILURE, "", 0);
                                EventBus.getDefault().post(codeParam);
                            } else if (jObjectRes.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                                CodedCountRecord codeParam = new CodedCountRecord(AppConstants.INSUFFICIENT_FUNDS, "", 0);
                                EventBus.getDefault().post(codeParam);
                            } else {
                                CodedCountRecord codeParam = new CodedCountRecord(AppConstants.ERROR, "", 0);
                                EventBus.getDefault().post(codeParam);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        CodedCountRecord codeParam = new CodedCountRecord(AppConstants.ERROR, "", 0);
                        EventBus.getDefault().post(codeParam);
                    }

                } else {
                    CodedCountRecord codeParam = new CodedCountRecord(AppConstants.ERROR, "", 0);
                    EventBus.getDefault().post(codeParam);
                }

            } else {
                CodedCountRecord codeParam = new CodedCountRecord(AppConstants.ERROR, "", 0);
                EventBus.getDefault().post(codeParam);
            }

        } catch (SocketTimeoutException e1) {
            e1.printStackTrace();
            // Listed before the general handler because SocketTimeoutException is an Exception
            // subclass. A timed-out request posts mcash_account_validation_timeout with empty
            // text.
            CodedCountRecord codeParam = new CodedCountRecord("mcash_account_validation_timeout", "", 0);
            EventBus.getDefault().post(codeParam);
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception, such as one from encryption or the network call, posts ERROR
            // with empty text and code 0.
            CodedCountRecord codeParam = new CodedCountRecord(AppConstants.ERROR, "", 0);
            EventBus.getDefault().post(codeParam);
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
