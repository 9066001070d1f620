/*
 * Sends card details to the server as a background job and reports the outcome as a CardResult
 * event on the default EventBus. onRun reads the device id and access token from private shared
 * preferences. It encrypts each card field and the device id separately with CryptoUtils, gathers
 * them in a JSON object, then encrypts the whole JSON string again as a plain-text POST body. The
 * decrypted reply's status string picks which CardResult is posted. Network, decryption and parse
 * failures that raise an Exception are caught inside onRun and reported as ERROR instead of being
 * thrown to the queue.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.CardResult;
import org.greenrobot.eventbus.EventBus;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AddCardJob2 extends BaseJob {

    private static final String TAG = "AddCardJob2";

    /**
     * Static and shared by every instance, so it starts at 0 in each process; each constructor
     * call raises it by one. While it is still 0, the check in onRun lets the job run whatever its
     * serial.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Taken when the job is constructed, not when it runs. After three jobs are built the counter
     * reads 3, so only the third passes the check in onRun, even if the first runs later.
     */
    private final int serial = counter.incrementAndGet();


    private final String cvv;
    private final String cardNumber;
    private final String expiryMonth;
    private final String expiryYear;
    private final String sessionId;
    private final String defaultStatus;
    private final String threeDsId;

    /**
     * Raised once for each onRun that passes the serial check.
     */
    private int attempts;

    public AddCardJob2(String cvv, String cardNumber, String expiryMonth, String expiryYear, String sessionId, String defaultStatus, String threeDsId) {
        this.cvv = cvv;
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.sessionId = sessionId;
        this.defaultStatus = defaultStatus;
        this.threeDsId = threeDsId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does the work.
        if (counter.get() != 0 && this.serial != counter.get()) return;

        attempts++;
        try {
            // Device id and access token both fall back to an empty string when missing. The
            // request is still sent, and a missing token gives an empty Authorization header.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");
            // A new client is built on every run, with 60-second connect, read and write timeouts.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url = AppConstants.BASE_URL + AppConstants.MPG_TRANSACTION_VOID_CARGILLS;
            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            // Each field is encrypted on its own here, and the assembled JSON is encrypted again
            // below, so the server receives values wrapped twice.
            String eCvv = CryptoUtils.encrypt(this.cvv);
            String eCardNumber = CryptoUtils.encrypt(this.cardNumber);
            String eExpiryMonth = CryptoUtils.encrypt(this.expiryMonth);
            String eExpiryYear = CryptoUtils.encrypt(this.expiryYear);
            String eSessionId = CryptoUtils.encrypt(this.sessionId);
            String eDeviceId = CryptoUtils.encrypt(deviceId);
            String eThreeDsId = CryptoUtils.encrypt(this.threeDsId);
            JSONObject params = new JSONObject();
            params.put("cvv", eCvv);
            params.put("cardNumber", eCardNumber);
            params.put("expiryMonth", eExpiryMonth);
            params.put("expiryYear", eExpiryYear);
            params.put("sessionId", eSessionId);
            params.put("deviceId", eDeviceId);
            // The default flag is the one field placed in the JSON without its own encryption.
            params.put("default_status", this.defaultStatus);
            params.put("threeDsId", eThreeDsId);
            RequestBody body = RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(params.toString()));
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            // execute() blocks the job thread until the reply arrives or a timeout fires. A
            // timeout or I/O error ends in the outer catch, which posts ERROR with zero cards.
            String temp = httpClient.newCall(request).execute().body().string();
            // This holds the decrypted reply text. A null from decrypt is reported as a plain
            // ERROR.
            String encryptedResult = CryptoUtils.decrypt(temp);
            if (encryptedResult != null) {
                try {
                    JSONObject jsonObject = new JSONObject(encryptedResult);
                    // getString throws when status is absent, and the inner catch turns that into
                    // ERROR with 0 cards.
                    String status = jsonObject.getString("status");
                    // Stays 0 when the reply has no noOfCards key, so every result event carries a
                    // count.
                    int noOfCards = 0;
                    if (jsonObject.has("noOfCards")) {
                        noOfCards = jsonObject.getInt("noOfCards");
                    }
                    // Only the success result carries the session id; every other branch passes
                    // null. The comparisons ignore case, so differences in letter case between the
                    // server's text and the constants do not matter.
                    if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new CardResult(AppConstants.SUCCESS, this.sessionId, "", noOfCards));
                    } else if (status.equalsIgnoreCase(AppConstants.FAILURE)) {
                        EventBus.getDefault().post(new CardResult(AppConstants.FAILURE, null, "", noOfCards));
                    } else if (status.equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                        EventBus.getDefault().post(new CardResult("mobile_number_or_device_id_blacklisted", null, "", noOfCards));
                    } else if (status.equalsIgnoreCase(AppConstants.CARD_NUMBER_ALREDY_EXISTS)) {
                        EventBus.getDefault().post(new CardResult(AppConstants.CARD_NUMBER_ALREDY_EXISTS, null, "", noOfCards));
                    } else if (status.equalsIgnoreCase(AppConstants.CARD_USER_LIMIT_EXCEEDED)) {
                        EventBus.getDefault().post(new CardResult(AppConstants.CARD_USER_LIMIT_EXCEEDED, null, "", noOfCards));
                    } else if (status.equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                        EventBus.getDefault().post(new CardResult(AppConstants.TEMPORARILY_UNAVAILABLE, null, "", noOfCards));
                    } else if (jsonObject.has("data") && jsonObject.getString("data") != null) {
                        String data = jsonObject.getString("data");
                        EventBus.getDefault().post(new CardResult(AppConstants.ERROR, null, data, noOfCards));
                    } else {
                        EventBus.getDefault().post(new CardResult(AppConstants.ERROR, null, "", noOfCards));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse failures lose the card count and report 0.
                    EventBus.getDefault().post(new CardResult(AppConstants.ERROR, null, "", 0));
                }
            } else {
                EventBus.getDefault().post(new CardResult(AppConstants.ERROR, null, "", 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CardResult(AppConstants.ERROR, null, "", 0));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so this is consulted only for a Throwable that is
        // not an Exception.
        return null;
    }

}
