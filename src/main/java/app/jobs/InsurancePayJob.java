/*
 * Submits an insurance payment to the server and reports the outcome through EventBus as an
 * Article event. The constructor parses the amount and insurance type and captures the card id and
 * the customer details. onRun, called by the job queue, builds a JSON body and sends it as a PUT;
 * the card id, threeDSecureId, password and personal fields go through CryptoUtils.encrypt, while
 * amount, insuranceType and displayAmount are sent as plain numbers. A static counter shared by
 * all instances makes every instance except the newest return from onRun without sending anything.
 * Failures are posted as Article events instead of being thrown.
 */
package app.jobs;

import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.Article;
import app.model.ApiError;
import app.model.PaymentCard;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.DEVICE_ID;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class InsurancePayJob extends BaseJob {

    private static final String TAG = "InsurancePayJob";
    /**
     * Shared by every InsurancePayJob and incremented once per constructor call; after jobs 1, 2
     * and 3 are built its value is 3, so only the job holding id 3 passes the check in onRun.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * This instance's place in creation order, fixed at construction and compared with the
     * counter's current value each time onRun starts.
     */
    private final int instanceId;
    private final String cardId;
    private final int insuranceType;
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
    private final double amount;
    private final String threeDSecureId;
    private final String otp;
    private final double displayAmount;
    private final String password;
    private int attempts;

    public InsurancePayJob(String amount,
                        PaymentCard paymentCard,
                        String insuranceType,
                        String threeDSecureId,

                        String title,
                        String initials,
                        String fullName,
                        String nic,
                        String address1,
                        String address2,
                        String address3,
                        String city,
                        String mobile,
                        String email,
                        String dateOfBirth,
                        String occupation,

                        String password,
                        String otp,
                        double displayAmount) {
        // The counter is incremented here rather than in onRun, so a newer job supersedes this one
        // as soon as it is constructed, even if this one has not run yet.
        instanceId = instanceCounter.incrementAndGet();

        // The amount is parsed at construction. A non-numeric value such as "12a" throws
        // NumberFormatException from the constructor, before the job is queued, while "1500"
        // becomes 1500.0.
        this.amount = Double.parseDouble(amount);
        // Concatenating with an empty string turns the account id into text whatever its type; a
        // null paymentCard or null account details throws here.
        this.cardId = paymentCard.getAccountDetails().getId() + "";
        // Like the amount, this is parsed at once: "3" becomes 3, while "" or null throws
        // NumberFormatException.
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
        this.otp = otp;
        this.displayAmount = displayAmount;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so this method only matters if some other
        // Throwable escapes it.
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance of this job runs
        if (instanceCounter.get() != 0 && this.instanceId != instanceCounter.get()) return;
        attempts++;
        try {
            // A new client is built on every run, with 60-second connect, write and read limits;
            // hitting one surfaces as SocketTimeoutException, which is handled below.
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            // The Authorization value is read from these preferences on every run; a missing
            // access token sends an empty header value.
            SharedPreferences mpgPrefs = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, 0);
            String deviceId = mpgPrefs.getString(DEVICE_ID, "");
            okhttp3.MediaType TEXT = okhttp3.MediaType.parse("application/json; charset=utf-8");
            final long localTime = System.currentTimeMillis();

            //Encrypt transaction data
            String enCardId = CryptoUtils.encrypt(cardId);
             String enThreeDSecureId = CryptoUtils.encrypt(threeDSecureId);
            String enPassword = CryptoUtils.encrypt(password);

            final String URL = BASE_URL + AppConstants.JUSTPAY_TRANSACTION_PAY_INSURANCE_PA;

            // The key names below are what the server receives. amount, insuranceType and
            // displayAmount go as JSON numbers; every other value is the output of
            // CryptoUtils.encrypt.
            JSONObject object = new JSONObject();
            try {
                object.put("amount", amount);
                object.put("cardId", enCardId);
                object.put("insuranceType", insuranceType);
                object.put("threeDSecureId", enThreeDSecureId);

                object.put("title", CryptoUtils.encrypt(title));
                object.put("initials", CryptoUtils.encrypt(initials));
                object.put("fullName", CryptoUtils.encrypt(fullName));
                object.put("nic", CryptoUtils.encrypt(nic));
                object.put("address1", CryptoUtils.encrypt(address1));
                object.put("address2", CryptoUtils.encrypt(address2));
                object.put("address3", CryptoUtils.encrypt(address3));
                object.put("city", CryptoUtils.encrypt(city));
                object.put("mobile", CryptoUtils.encrypt(mobile));
                object.put("email", CryptoUtils.encrypt(email));
                object.put("dateOfBirth", CryptoUtils.encrypt(dateOfBirth));
                object.put("occupation", CryptoUtils.encrypt(occupation));

                // The password is sent under the key userEnteredPassword, not password.
                object.put("userEnteredPassword", enPassword);
                object.put("displayAmount", displayAmount);
            } catch (Exception e) {
            }
            try {
                okhttp3.RequestBody body = okhttp3.RequestBody.create(TEXT, object.toString());

                // This request uses PUT with an application/json body that is the JSON text
                // itself. The other jobs in this document POST an encrypted string instead.
                okhttp3.Request request = new okhttp3.Request.Builder()
                        .addHeader(AUTHORIZATION, mpgPrefs.getString(ACCESS_TOKEN, "")).put(body).url(URL).build();
                // The reply is parsed as plain JSON with no decrypt step; body().string() reads
                // the whole response body.
                String result = client.newCall(request).execute().body().string();

                if (result == null) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new Article(ERROR, null));
                } else {
                    // This is a plain substring test on the raw reply, run before parsing. Any
                    // body that contains TEMPORARILY_UNAVAILABLE anywhere is reported as ERROR
                    // with no details.
                    if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new Article(ERROR, null));
                        return;
                    }
                    try {
                        final JSONObject responseObject = new JSONObject(result);
                        // A reply with status must also carry data.code, data.message,
                        // data.shouldSaveContact and data.responseCode. If any is missing or has
                        // the wrong type, the getter throws and the catch below posts ERROR with a
                        // null error.
                        if (responseObject.has("status")) {

                            String status = responseObject.getString("status");
                            JSONObject itemData = responseObject.getJSONObject("data");
                            String code = itemData.getString("code");
                            String message = itemData.getString("message");
                            boolean shouldSaveContact = itemData.getBoolean("shouldSaveContact");
                            int responseCode = itemData.getInt("responseCode");

                            ApiError error = new ApiError();
                            error.setCode(code);
                            error.setMessage(message);
                            error.setResponseCode(responseCode);

                            // The server's status string is passed on unchanged. The amount is
                            // rendered from the double, so an amount given as "1500" is reported
                            // as "1500.0", and cardId is the unencrypted id.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new Article(status, error, amount + "", "", "", cardId, "", "", shouldSaveContact, false));

                        } else {
                            // A reply without status is treated as an error. It must still carry
                            // data.code, data.message and data.responseCode, but shouldSaveContact
                            // is not read.
                            JSONObject itemData = responseObject.getJSONObject("data");
                            String code = itemData.getString("code");
                            String message = itemData.getString("message");
                            int responseCode = itemData.getInt("responseCode");
                            ApiError error = new ApiError();
                            error.setCode(code);
                            error.setMessage(message);
                            error.setResponseCode(responseCode);

                            org.greenrobot.eventbus.EventBus.getDefault().post(new Article(ERROR, error));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        org.greenrobot.eventbus.EventBus.getDefault().post(new Article(ERROR, null));
                    }
                }

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // A timeout is reported with this separate status string instead of ERROR.
                org.greenrobot.eventbus.EventBus.getDefault().post(new Article("mcash_account_validation_timeout", null));
            } catch (Exception e) {
                e.printStackTrace();
                org.greenrobot.eventbus.EventBus.getDefault().post(new Article(ERROR, null));
            }

        } catch (Exception e) {
            // This catches anything thrown before the request's own try block, for example by the
            // CryptoUtils.encrypt calls, and posts ERROR.
            e.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(new Article(ERROR, null));
        }
    }
}
