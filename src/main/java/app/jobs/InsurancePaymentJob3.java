/*
 * Submits an insurance payment together with the insured person's personal details and reports the
 * outcome on the EventBus as an Article. The constructor parses the amount and insurance type from
 * text. onRun encrypts the 3-D Secure id, the password and each personal detail one field at a
 * time, leaves amount, insuranceType and displayAmount as plain numbers, and sends the JSON with
 * an authorized PUT. The reply is read as plain JSON, with code, message and a shouldSaveContact
 * flag copied into the event. Timeouts get their own status string so subscribers can tell them
 * from other errors, and only the most recently constructed instance performs a request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.Article;
import app.model.ApiError;
import app.model.PaymentCard;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class InsurancePaymentJob3 extends BaseJob {
    private static final String TAG = "InsurancePaymentJob3";
    /**
     * Kept per class: each constructor call makes the new job the one allowed to run, so if a
     * second payment job is created before the first runs, the first returns without a request or
     * an event.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId = instanceCounter.incrementAndGet();
    /**
     * Always "0"; the plain value is handed to the Article posted when the reply has a status.
     */
    private final String defaultValue;
    /**
     * Stored as given, while amount is parsed from text; both are sent as separate unencrypted
     * numbers.
     */
    private final double displayAmount;
    private final double amount;
    private final int insuranceType;
    private final String threeDSecureId;
    private final String title;
    private final String initials;
    private final String fullName;
    private final String nic;
    private final String address1;
    private final String address2;
    private final String address3;
    private final String city;
    private final String mobile;
    private final String email;
    private final String dateOfBirth;
    private final String occupation;
    private final String password;
    private final String reserved;
    private int retryCount;

    public InsurancePaymentJob3(String amount, PaymentCard paymentCard, String insuranceType,
                                String threeDSecureId, String title, String initials, String
                                        fullName, String nic, String address1, String address2,
                                String address3, String city, String mobile, String email, String
                                        dateOfBirth, String occupation, String password, String
                                        reserved, double displayAmount) {
        // Example: "1500.50" becomes 1500.5. Text such as "abc" throws NumberFormatException here,
        // so the caller gets the exception and no job is created.
        this.amount = Double.parseDouble(amount);
        this.defaultValue = "0";
        // Parsed the same way, so "2" becomes 2 and is sent as a JSON number.
        this.insuranceType = Integer.parseInt(insuranceType);
        this.threeDSecureId = threeDSecureId;

        this.title = title;
        this.initials = initials;
        this.fullName = fullName;
        this.nic = nic;
        this.address1 = address1;

        this.address2 = address2;
        this.address3 = address3;
        this.city = city;
        this.mobile = mobile;
        this.email = email;

        this.dateOfBirth = dateOfBirth;
        this.occupation = occupation;
        this.password = password;
        this.reserved = reserved;
        this.displayAmount = displayAmount;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance does the work
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            return;
        }

        retryCount++;
        try {

            // 60-second connect, write and read timeouts; exceeding one can raise the
            // SocketTimeoutException handled separately below.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);

            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            long timestamp = System.currentTimeMillis();

            String mDefaultValue = CryptoUtils.encrypt(defaultValue);
            // The 3-D Secure id and the password are encrypted before the URL and body are built,
            // so a failure in encrypt skips the request and ends in the generic ERROR handler.
            String mThreeDSecureId = CryptoUtils.encrypt(threeDSecureId);
            String mPassword = CryptoUtils.encrypt(password);

            String URL = AppConstants.BASE_URL + AppConstants
                    .POST_CARD_REFUNDED_INSURANCE_PA_PAY;
            JSONObject jsonRequest = new JSONObject();
            // Any failure while building the body, including from CryptoUtils.encrypt, is
            // passed on to the outer handler, so no partially filled JSON object is sent.
            try {
                // Amount goes in as a plain number, unencrypted, unlike the personal fields below.
                jsonRequest.put("amount", amount);
                jsonRequest.put("insuranceType", insuranceType);
                jsonRequest.put("threeDSecureId", mThreeDSecureId);
                // Each personal detail is encrypted on its own, so the server receives readable
                // field names with encrypted values.
                jsonRequest.put("title", CryptoUtils.encrypt(title));
                jsonRequest.put("initials", CryptoUtils.encrypt(initials));
                jsonRequest.put("fullName", CryptoUtils.encrypt(fullName));
                jsonRequest.put("nic", CryptoUtils.encrypt(nic));
                jsonRequest.put("address1", CryptoUtils.encrypt(address1));
                jsonRequest.put("address2", CryptoUtils.encrypt(address2));
                jsonRequest.put("address3", CryptoUtils.encrypt(address3));
                jsonRequest.put("city", CryptoUtils.encrypt(city));
                jsonRequest.put("mobile", CryptoUtils.encrypt(mobile));
                jsonRequest.put("email", CryptoUtils.encrypt(email));
                jsonRequest.put("dateOfBirth", CryptoUtils.encrypt(dateOfBirth));
                jsonRequest.put("occupation", CryptoUtils.encrypt(occupation));
                jsonRequest.put("userEnteredPassword", mPassword);
                // displayAmount also travels unencrypted.
                jsonRequest.put("displayAmount", displayAmount);
            } catch (Exception e) {
                throw e;
            }

            // Unlike the donation job, this body is JSON with encrypted values rather than one
            // encrypted string, so it is sent as application/json.
            RequestBody body = RequestBody.create(JSON, jsonRequest.toString());

            // The payment is sent with PUT, not POST.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(URL)
                    .build();

            // Reading response
            String res = client.newCall(request).execute().body().string();

            // The outage marker ends in a plain ERROR, the same as a null body. Any other reply is
            // parsed directly, without decryption.
            if (res == null) {
                EventBus.getDefault()
                        .post(new Article(AppConstants.ERROR, null));
            } else if (res.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault()
                        .post(new Article(AppConstants.ERROR, null));
            } else {
                try {
                    JSONObject jsonResponse = new JSONObject(res);

                    String status;
                    ApiError error;
                    boolean shouldSaveContact ;
                    // If we get a success response
                    if (jsonResponse.has("status")) {
                        status = jsonResponse.getString("status");
                        JSONObject jsonObject = jsonResponse.getJSONObject("data");
                        String code = jsonObject.getString("code");
                        String message = jsonObject.getString("message");
                        // data, code, message and shouldSaveContact must all be present; a missing
                        // one throws JSONException, and the catch below posts ERROR with no
                        // details.
                        shouldSaveContact = jsonObject.getBoolean("shouldSaveContact");
                        error = new ApiError();
                        error.setCode(code);
                        error.setMessage(message);
                        EventBus.getDefault()
                                .post(new Article(status, error, amount + "", "", "", defaultValue,
                                        "",
                                        "", shouldSaveContact, false));
                    } else {
                        // Without a status key the data object is still required; its code and
                        // message are reported under ERROR.
                        JSONObject jsonObject = jsonResponse.getJSONObject("data");
                        String code = jsonObject.getString("code");
                        String message = jsonObject.getString("message");
                        error = new ApiError();
                        error.setCode(code);
                        error.setMessage(message);
                        status = AppConstants.ERROR;
                        EventBus.getDefault()
                                .post(new Article(status, error));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault()
                            .post(new Article(AppConstants.ERROR, null));
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // The timeout gets a status string of its own, so subscribers can react to it
            // separately. This catch must stay above the generic one, since Java rejects a
            // subclass catch placed after its superclass.
            EventBus.getDefault()
                    .post(new Article("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault()
                    .post(new Article(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int
            maxRunCount) {
        return null;
    }
}
