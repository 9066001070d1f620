/*
 * Submits a new campaign together with its card payment details and reports the outcome on the
 * default EventBus as a TextPairG of a label and an optional server message. The constructor
 * captures the campaign and payment values. onRun serializes them into one JSON object, encrypts
 * the whole text and posts it as text/plain with the stored access token, then decrypts the reply.
 * Only a status equal to SUCCESS, ignoring case, yields SUCCESS; every other outcome, including
 * timeouts and parse errors, yields ERROR, with the server's message when one is given.
 */
package app.jobs;

import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TextPairG;
import com.birbit.android.jobqueue.RetryConstraint;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class CreateCampaignJob2 extends BaseJob {
    private final static String TAG = "CreateCampaignJob2";
    private int attemptCount;

    /**
     * Each construction takes the next shared counter value, and onRun sends only for the most
     * recently built instance; older ones return silently.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final String userPassword;
    private final String cardId;
    private final String orderId;
    private final String threeDsValue;
    private final String titleEn;
    private final String titleSi;
    private final String titleTa;
    private final String endDate;
    private final int type;
    private final String organizerName;
    private final String nic;
    private final String nicImageFront;
    private final String nicImageBack;
    private final String selfieImage;
    private final String introVideo;
    private final String bankAccountNumber;
    private final String bankCode;
    private final String bankAccountName;
    private final boolean automatedReminders;
    private final String branch;
    private final String targetAmount;
    private final boolean acceptDonationsAfterEndDate;

    /**
     * Parameter order differs from field order: cardId, orderId and threeDsValue come last, after
     * acceptDonationsAfterEndDate. Callers must follow this signature, not the field list.
     */
    public CreateCampaignJob2(String userPassword,
                              String titleEn, String titleSi, String titleTa, String endDate,
                              int type, String organizerName, String nic, String nicImageFront,
                              String nicImageBack, String selfieImage, String introVideo, String bankAccountNumber,
                              String bankCode, String bankAccountName, boolean automatedReminders, String branch,
                              String targetAmount,
                              boolean acceptDonationsAfterEndDate, String cardId, String orderId, String threeDsValue) {
        super();
        this.userPassword = userPassword;
        this.cardId = cardId;
        this.orderId = orderId;
        this.threeDsValue = threeDsValue;
        this.titleEn = titleEn;
        this.titleSi = titleSi;
        this.titleTa = titleTa;
        this.endDate = endDate;
        this.type = type;
        this.organizerName = organizerName;
        this.nic = nic;
        this.nicImageFront = nicImageFront;
        this.nicImageBack = nicImageBack;
        this.selfieImage = selfieImage;
        this.introVideo = introVideo;
        this.bankAccountNumber = bankAccountNumber;
        this.bankCode = bankCode;
        this.bankAccountName = bankAccountName;
        this.automatedReminders = automatedReminders;
        this.branch = branch;
        this.targetAmount = targetAmount;
        this.acceptDonationsAfterEndDate = acceptDonationsAfterEndDate;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // a newer instance of this job has been created, skip this one
            return;
        }
        attemptCount++;
        try {
            // Each of connect, write and read may take up to 120 seconds before a
            // SocketTimeoutException is thrown.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = (getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, 0));
            prefs.getString(AppConstants.DEVICE_ID, "");
            // The media type is text/plain because the body is the encrypted string of the JSON,
            // not JSON itself.
            final MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL
                    + AppConstants.POST_CREATE_CAMPAIGN_FROM_CARD;
            JSONObject jsonpayment = new JSONObject();
            // All values, including the password and image strings, go into the object as given;
            // the serialized object as a whole is encrypted once when the body is built.
            jsonpayment.put("userEnteredPassword", userPassword);
            jsonpayment.put("cardId", cardId);
            jsonpayment.put("threeDsValue", threeDsValue);
            jsonpayment.put("orderId", orderId);
            jsonpayment.put("titleEn", titleEn);
            jsonpayment.put("titleSi", titleSi);
            jsonpayment.put("titleTa", titleTa);
            jsonpayment.put("endDate", endDate);
            jsonpayment.put("type", type);
            jsonpayment.put("organizerName", organizerName);
            jsonpayment.put("nic", nic);
            jsonpayment.put("nicImageFront", nicImageFront);
            jsonpayment.put("nicImageBack", nicImageBack);
            jsonpayment.put("selfieImage", selfieImage);
            jsonpayment.put("introVideo", introVideo);
            jsonpayment.put("bankAccountNumber", bankAccountNumber);
            jsonpayment.put("bankCode", bankCode);
            jsonpayment.put("bankAccountName", bankAccountName);
            jsonpayment.put("automatedReminders", automatedReminders);
            jsonpayment.put("branch", branch);
            jsonpayment.put("targetAmount", targetAmount);
            jsonpayment.put("acceptDonationsAfterEndDate", acceptDonationsAfterEndDate);
            RequestBody body = RequestBody.create(JSON,
                    CryptoUtils.encrypt(jsonpayment.toString()));
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body).url(url).build();
            String encryptedResult = client.newCall(request)
                    .execute()
                    .body()
                    .string();
            // The reply is decrypted as a whole; a null result is reported as ERROR below.
            String result = CryptoUtils.decrypt(encryptedResult);
            EventBus bus = EventBus.getDefault();
            try {
                // Null replies and replies containing the unavailable marker both become ERROR
                // with no message, before any JSON parsing.
                if(result == null){
                    bus.post(new TextPairG(AppConstants.ERROR, null));
                } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    bus.post(new TextPairG(AppConstants.ERROR, null));
                } else {
                    JSONObject jObject = new JSONObject(result);
                    // Success requires a status key whose value equals SUCCESS, ignoring case. A
                    // missing or different status falls through to the message check.
                    if (jObject.has("status") && jObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        bus.post(new TextPairG(AppConstants.SUCCESS, null));
                    } else if(jObject.has("message") && !jObject.isNull("message")){
                    	bus.post(new TextPairG(AppConstants.ERROR, jObject.getString("message")));
                    } else {
                    	bus.post(new TextPairG(AppConstants.ERROR, null));
                    }
                }
            } catch (Exception e) {
                // Malformed JSON in the decrypted reply lands here and becomes ERROR without a
                // message.
                e.printStackTrace();
                bus.post(new TextPairG(AppConstants.ERROR, null));
            }
        } catch (SocketTimeoutException e) {
            // Timeouts post the same ERROR event as other failures, so subscribers cannot tell
            // them apart.
            e.printStackTrace();
            EventBus.getDefault().post(new TextPairG(AppConstants.ERROR, null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TextPairG(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so only non-Exception throwables can reach this
        // hook.
        return null;
    }
}
