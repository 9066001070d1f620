/*
 * Registers a user and a bank account with the payment service and reports the result as
 * RegistrationEvent objects on the default EventBus. onRun encrypts each field, encrypts the whole
 * JSON again, posts it with the stored access token, decrypts the reply and turns it into an
 * event. On success the "data" and "referenceId" values are decrypted once more. Failures of any
 * kind post an event with ERROR status and blank fields, and so do cancellation and the rerun
 * hook. Only the most recently constructed instance sends a request.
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
import app.events.RegistrationEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class JustPayRegisterJob extends BaseJob {

    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    private int runCount;
    private static final String TAG = "JustPayRegisterJob";

    private final String firstName;
    private final String lastName;
    private final String nic;
    private final String email;
    private final String phoneNumber;
    private final String accountNumber;
    private final String bankCode;
    /**
     * Taken from the caller, not from shared preferences, and sent encrypted with the other
     * fields.
     */
    private final String deviceId;

    /**
     * Constructor.
     */
    public JustPayRegisterJob (final String firstName, final String lastName, final String nic,
                               final String email, final String phoneNumber, final String accountNumber,
                               final String bankCode, final String deviceId) {
        super();

        this.firstName = firstName;
        this.lastName = lastName;
        this.nic = nic;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.accountNumber = accountNumber;
        this.bankCode = bankCode;
        this.deviceId = deviceId;
    }

    @Override
    public void onAdded () {

    }

    @Override protected void onCancel (final int cancelReason, final Throwable throwable) {

        // Cancellation posts the same blank ERROR event as a failed run, so listeners get one
        // event shape for both.
        EventBus.getDefault().post(new RegistrationEvent("", 0, "", "", "", "", AppConstants.ERROR));
    }

    @Override
    public void onRun () throws Throwable {

        // Only the newest instance goes on. An older one returns without sending a request and
        // without posting an event.
        if (jobId != jobCounter.get ()) return;

        runCount++;

        try {

            final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout
                            (60, TimeUnit.SECONDS).readTimeout
                            (60, TimeUnit.SECONDS).build();

            // Unlike the other endpoints, this path is a literal string joined to BASE_URL.
            final String url = AppConstants.BASE_URL + "/sampath/justpay/user/registration";


            final MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            final JSONObject jsonObject = new JSONObject();
            RequestBody body;

            // Each value is encrypted on its own here, and the finished JSON is encrypted again
            // when the body is created, so the server receives two layers.
            jsonObject.put("firstName", CryptoUtils.encrypt(firstName));
            jsonObject.put("lastName", CryptoUtils.encrypt(lastName));
            jsonObject.put("nic", CryptoUtils.encrypt(nic));
            jsonObject.put("email", CryptoUtils.encrypt(email));
            jsonObject.put("phoneNumber", CryptoUtils.encrypt(phoneNumber));
            jsonObject.put("accountNumber", CryptoUtils.encrypt(accountNumber));
            jsonObject.put("bankCode", CryptoUtils.encrypt(bankCode));
            jsonObject.put("deviceId", CryptoUtils.encrypt(deviceId));
            jsonObject.put("platform", CryptoUtils.encrypt("Android"));

            Log.d(TAG, "POST_SAMPATH_JP_REGISTER url: " + url);
            Log.d(TAG, "POST_SAMPATH_JP_REGISTER params: " + jsonObject);

            // Sent as text/plain because the body is ciphertext, not JSON.
            body = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));

            final Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "")).post(body).url(url).build();

            final String streamString = httpClient.newCall(request).execute().body().string();
            // The reply is ciphertext too, and a decrypt result of null leads to the ERROR event
            // below.
            final String result = CryptoUtils.decrypt(streamString);

            Log.d(TAG, "POST_SAMPATH_JP_REGISTER result: " + result);

            if (result == null) {

                EventBus.getDefault().post(new RegistrationEvent("", 0, "", "", "", "", AppConstants.ERROR));
                return;
            }

            if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                EventBus.getDefault().post(new RegistrationEvent("", 0, "", "", "", "", AppConstants.ERROR));
                return;
            }

            try {

                final JSONObject dataObject = new JSONObject(result);

                if (dataObject.has("status")) {

                    final String status = dataObject.getString("status");

                    if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                        // org.json treats a missing key and a JSON null alike in isNull, so either
                        // case falls back to "" or 0. For example, a reply without "jpUserId"
                        // gives an event whose jpUserId is "". Only "data" and "referenceId" are
                        // decrypted again; the other fields are used as sent.
                        final String data = !dataObject.isNull("data") ? CryptoUtils.decrypt(dataObject.getString("data")) : "";
                        final int responseCode = !dataObject.isNull("responseCode") ? dataObject.getInt("responseCode") : 0;
                        final String message = !dataObject.isNull("message") ? dataObject.getString("message") : "";
                        final String referenceId = !dataObject.isNull("referenceId") ? CryptoUtils.decrypt(dataObject.getString("referenceId")) : "";
                        final String jpUserId = !dataObject.isNull("jpUserId") ? dataObject.getString("jpUserId") : "";
                        final String jpUserAccountId = !dataObject.isNull("jpUserAccountId") ? dataObject.getString("jpUserAccountId") : "";

                        Log.d(TAG, "POST_JUST_PAY_CREATE_ACCOUNT response responseCode: " + responseCode);
                        Log.d(TAG, "POST_JUST_PAY_CREATE_ACCOUNT response message: " + message);
                        Log.d(TAG, "POST_JUST_PAY_CREATE_ACCOUNT response referenceId: " + referenceId);
                        Log.d(TAG, "POST_JUST_PAY_CREATE_ACCOUNT response jpUserId: " + jpUserId);
                        Log.d(TAG, "POST_JUST_PAY_CREATE_ACCOUNT response jpUserAccountId: " + jpUserAccountId);

                        // The arguments are data, response code, message, reference id, user id,
                        // account id and status, in that order. The error events in this class
                        // fill the same slots with "" and 0.
                        EventBus.getDefault().post(new RegistrationEvent(data, responseCode, message, referenceId, jpUserId, jpUserAccountId, status));
                    } else {

                        // This status needs a "message" key. Without it, getString throws and the
                        // catch posts a blank ERROR event.
                        if(status.equalsIgnoreCase("already_registered_from_different_device")) {

                            final String message = dataObject.getString("message");

                            EventBus.getDefault().post(new RegistrationEvent("", 0, message, "", "", "", status));
                        } else if(status.equalsIgnoreCase(AppConstants.ERROR)) {

                            // Requires a "data" key. responseCode and message are then read
                            // directly, and if either is missing the read throws into the catch
                            // below.
                            if(dataObject.has("data") && dataObject.getString("data") != null) {

                                final int responseCode = dataObject.getInt("responseCode");
                                final String message = dataObject.getString("message");

                                EventBus.getDefault().post(new RegistrationEvent("", responseCode, message, "", "", "", status));
                            } else {

                                EventBus.getDefault().post(new RegistrationEvent("", 0, "", "", "", "", status));
                            }
                        } else {

                            // Any other non-success status is passed on as given, with blank
                            // fields.
                            EventBus.getDefault().post(new RegistrationEvent("", 0, "", "", "", "", status));
                        }
                    }
                } else {

                    // A reply with no status at all is treated as an error.
                    EventBus.getDefault().post(new RegistrationEvent("", 0, "", "", "", "", AppConstants.ERROR));
                }
            } catch (final Exception e) {

                // JSON that fails to parse, or a required key that is missing, ends here as a
                // blank ERROR event.
                e.printStackTrace();
                EventBus.getDefault().post(new RegistrationEvent("", 0, "", "", "", "", AppConstants.ERROR));
            }
        } catch (final SocketTimeoutException sste) {

            sste.printStackTrace();

            // A timeout is reported exactly like any other exception.
            EventBus.getDefault().post(new RegistrationEvent("", 0, "", "", "", "", AppConstants.ERROR));
        } catch (final Exception ex) {

            ex.printStackTrace();

            EventBus.getDefault().post(new RegistrationEvent("", 0, "", "", "", "", AppConstants.ERROR));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable (final Throwable throwable, final int i, final int i1) {

        // Posts a blank ERROR event and returns null for every throwable. onRun catches Exception
        // itself, so only throwables that escape those catches reach here.
        EventBus.getDefault().post(new RegistrationEvent("", 0, "", "", "", "", AppConstants.ERROR));
        return null;
    }
}
