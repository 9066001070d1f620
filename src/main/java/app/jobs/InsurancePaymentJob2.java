/*
 * Pays an insurance premium with a saved card and reports the outcome as Article events on the
 * default EventBus. The constructor parses the amount and insurance type from strings and keeps
 * the card id and the holder's personal details. onRun encrypts the card id, 3-D Secure id,
 * password and each personal field one by one. It sends them as a plain JSON body in a PUT request
 * with the stored access token and parses the reply as it comes, without decrypting it. A reply
 * with a status posts that status with the server's code, message and save-contact flag. Other
 * replies, parse failures and errors post ERROR, while a socket timeout posts its own status.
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
import app.events.Article;
import app.model.ApiError;
import app.model.PaymentCard;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class InsurancePaymentJob2 extends BaseJob {

    /**
     * All instances share this counter, and each construction bumps it, so its value is the id of
     * the newest job.
     */
    private static final AtomicInteger N = new AtomicInteger(0);
    private final int jobId = N.incrementAndGet();
    private int runCount;
    private static final String TAG = "InsurancePaymentJob2";
    /**
     * Parsed from the amount string in the constructor. It is sent as a number and echoed back as
     * text in the event that carries a status.
     */
    private final double amount;
    private final String cardId;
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
    private final String userEnteredPassword;
    private final String extraField;
    /**
     * Received as a number and sent next to amount without being parsed or changed.
     */
    private final double displayAmount;

    public InsurancePaymentJob2(String amount, PaymentCard selectedPaymentCard, String insuranceType, String threeDSecureId,
                                String title, String initials, String fullName, String nic, String address1, String address2, String address3,
                                String city, String mobile, String email, String dateOfBirth, String occupation, String userEnteredPassword, String extraField, double displayAmount) {
        super();
        // A non-numeric amount or insurance type throws NumberFormatException here, so the job is
        // never created. For example, "1500.50" becomes 1500.5.
        this.amount = Double.parseDouble(amount);
        // Only the card id is kept from the PaymentCard, and it is read here, so the card must be
        // non-null when the job is built.
        this.cardId = selectedPaymentCard.getCardId();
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
        this.userEnteredPassword = userEnteredPassword;
        this.extraField = extraField;
        this.displayAmount = displayAmount;
    }

    @Override
    public void onAdded() {
        // empty
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // A job runs only when its id equals the counter, that is, when it is the newest instance.
        // A replaced job returns without posting any event.
        if (N.get() != 0 && jobId != N.get()) {
            return;
        }

        runCount++;

        OkHttpClient httpClient;
        SharedPreferences preferences;
        String deviceId;

        try {

            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            preferences = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);

            deviceId = preferences.getString(AppConstants.DEVICE_ID, "");

            // Unlike a body that is encrypted as a whole, this body goes out as readable JSON text
            // with only some fields encrypted.
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

            long timeStamp = System.currentTimeMillis();

            String encryptedCardId = CryptoUtils.encrypt(cardId);
            String encryptedThreeDSId = CryptoUtils.encrypt(threeDSecureId);
            String encryptedPassword = CryptoUtils.encrypt(userEnteredPassword);

            String url = AppConstants.BASE_URL + AppConstants.MPG_TRANSACTION_PAY_INSURANCE_PA;

            JSONObject jsonObject = new JSONObject();
            RequestBody body;

            // amount, insuranceType and displayAmount are stored as plain numbers, while the ids,
            // the password and the personal fields are stored encrypted.
            try {
                jsonObject.put("amount", amount);
                jsonObject.put("cardId", encryptedCardId);
                jsonObject.put("insuranceType", insuranceType);
                jsonObject.put("threeDSecureId", encryptedThreeDSId);

                jsonObject.put("title", CryptoUtils.encrypt(title));
                jsonObject.put("initials", CryptoUtils.encrypt(initials));
                jsonObject.put("fullName", CryptoUtils.encrypt(fullName));
                jsonObject.put("nic", CryptoUtils.encrypt(nic));
                jsonObject.put("address1", CryptoUtils.encrypt(address1));
                jsonObject.put("address2", CryptoUtils.encrypt(address2));
                jsonObject.put("address3", CryptoUtils.encrypt(address3));
                jsonObject.put("city", CryptoUtils.encrypt(city));
                jsonObject.put("mobile", CryptoUtils.encrypt(mobile));
                jsonObject.put("email", CryptoUtils.encrypt(email));
                jsonObject.put("dateOfBirth", CryptoUtils.encrypt(dateOfBirth));
                jsonObject.put("occupation", CryptoUtils.encrypt(occupation));

                jsonObject.put("userEnteredPassword", encryptedPassword);
                jsonObject.put("displayAmount", displayAmount);

            } catch (Exception e) {

            }

            body = RequestBody.create(mediaType,
                    jsonObject.toString());

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, preferences
                            .getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url)
                    .build();

            String result = httpClient.newCall(request).execute().body().string();

            // A null reply skips all parsing and is reported as ERROR with no ApiError.
            if (result != null) {

                if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    EventBus.getDefault().post(new Article(
                            AppConstants.ERROR, null));

                } else {

                    try {

                        JSONObject dataObject = new JSONObject(result);

                        // When a status is present, "data" must hold code, message and
                        // shouldSaveContact. If any of them is missing, the getter throws and the
                        // catch posts ERROR with no ApiError.
                        if (dataObject.has("status")) {

                            String status = dataObject
                                    .getString("status");
                            // Rebinds dataObject to the nested "data" object, so the reads below
                            // come from it and not from the top level.
                            dataObject = dataObject.getJSONObject("data");
                            String code = dataObject.getString("code");
                            String message = dataObject.getString("message");
                            boolean shouldSaveContact = dataObject.getBoolean("shouldSaveContact");

                            ApiError am = new ApiError();

                            am.setCode(code);
                            am.setMessage(message);

                            // The event echoes the amount as text (for example, 1500.5 becomes
                            // "1500.5") together with the card id and the save-contact flag. The
                            // status is passed on exactly as the server gave it, whether or not it
                            // is a success.
                            EventBus.getDefault().post(
                                    new Article(status, am,
                                            "" + amount, "",
                                            "",
                                            cardId, "",
                                            "", shouldSaveContact, false));

                        } else {

                            // A reply without a status is still read for a nested code and
                            // message, which are reported with ERROR.
                            JSONObject dataJson2 = dataObject.getJSONObject("data");
                            String code = dataJson2.getString("code");
                            String message = dataJson2.getString("message");

                            ApiError am = new ApiError();

                            am.setCode(code);
                            am.setMessage(message);

                            EventBus.getDefault().post(
                                    new Article(AppConstants.ERROR, am));
                        }
                    } catch (Exception e) {

                        e.printStackTrace();

                        EventBus.getDefault().post(
                                new Article(
                                        AppConstants.ERROR, null));
                    }
                }
            } else {

                EventBus.getDefault().post(
                        new Article(
                                AppConstants.ERROR, null));
            }
        } catch (SocketTimeoutException timeOutError) {

            timeOutError.printStackTrace();

            // A timeout in the connect, write or read phase, each capped at 60 seconds, is
            // reported with its own status string instead of ERROR.
            EventBus.getDefault().post(
                    new Article("mcash_account_validation_timeout", null));
        } catch (Exception e) {

            e.printStackTrace();

            EventBus.getDefault().post(
                    new Article(
                            AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returns null for every throwable. onRun catches Exception itself, so only throwables
        // that escape those catches reach here.
        return null;
    }
}
