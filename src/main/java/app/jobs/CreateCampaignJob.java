/*
 * Submits a new campaign to the backend as one background job. The constructor captures every form
 * value. onRun builds a JSON object from those values, encrypts it with CryptoUtils, posts it with
 * the stored access token and decrypts the reply. No result is returned; the outcome is broadcast
 * on the default EventBus as a TextPairG whose key is SUCCESS or ERROR, with the server's message
 * when one is given. A static counter shared by all instances lets only the most recently
 * constructed job send, so earlier queued submissions return without a request or an event.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TextPairG;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

public class CreateCampaignJob extends BaseJob {

    private static final String TAG = "CreateCampaignJob";
    /**
     * Incremented once per constructor call, so its current value is the id of the newest instance
     * built in this process.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    private int attemptCount;
    private final String userEnteredPassword;
    private final String accountId;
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
    private final String descriptionEn;
    private final String descriptionSi;
    private final String descriptionTa;


    /**
     * Stores the arguments as given, without checks. A null string argument is later dropped from
     * the request, because JSONObject.put with a null value removes that key.
     */
    public CreateCampaignJob(String userEnteredPassword, String titleEn, String titleSi, String titleTa,
                             String endDate, int type, String organizerName, String nic,
                             String nicImageFront, String nicImageBack, String selfieImage,
                             String introVideo, String bankAccountNumber, String bankCode,
                             String bankAccountName, boolean automatedReminders, String branch,
                             String targetAmount, boolean acceptDonationsAfterEndDate,
                             String accountId, String descriptionEn, String descriptionSi,
                             String descriptionTa) {

        super();
        // The id is taken at construction rather than at run time, which is what lets a
        // later-built job supersede earlier ones.
        instanceId = instanceCounter.incrementAndGet();

        this.userEnteredPassword = userEnteredPassword;
        this.accountId = accountId;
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
        this.descriptionEn = descriptionEn;
        this.descriptionSi = descriptionSi;
        this.descriptionTa = descriptionTa;
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        // Once any instance exists the counter is at least 1, so the first clause always holds and
        // the test reduces to whether this is the newest instance. For example, with jobs 1 to 3
        // built, jobs 1 and 2 return here.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }
        attemptCount++;

        try {
            // Each run builds its own client with 120-second connect, write and read limits.
            // Exceeding any of them throws SocketTimeoutException, which the outer catch handles.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            // These preferences supply the access token for the Authorization header below.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefs.getString(AppConstants.DEVICE_ID, "");

            // The body is ciphertext rather than JSON, so it is labelled as UTF-8 plain text.
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POST_CREATE_CAMPAIGN_FROM_ACCOUNT;

            // The booleans and the int type go in as JSON booleans and a number. targetAmount and
            // endDate stay strings exactly as passed.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userEnteredPassword", userEnteredPassword);
            jsonObject.put("accountId", accountId);
            jsonObject.put("titleEn", titleEn);
            jsonObject.put("titleSi", titleSi);
            jsonObject.put("titleTa", titleTa);
            jsonObject.put("descriptionEn", descriptionEn);
            jsonObject.put("descriptionSi", descriptionSi);
            jsonObject.put("descriptionTa", descriptionTa);
            jsonObject.put("endDate", endDate);
            jsonObject.put("type", type);
            jsonObject.put("organizerName", organizerName);
            jsonObject.put("nic", nic);
            jsonObject.put("nicImageFront", nicImageFront);
            jsonObject.put("nicImageBack", nicImageBack);
            jsonObject.put("selfieImage", selfieImage);
            jsonObject.put("introVideo", introVideo);
            jsonObject.put("bankAccountNumber", bankAccountNumber);
            jsonObject.put("bankCode", bankCode);
            jsonObject.put("bankAccountName", bankAccountName);
            jsonObject.put("automatedReminders", automatedReminders);
            jsonObject.put("branch", branch);
            jsonObject.put("targetAmount", targetAmount);
            jsonObject.put("acceptDonationsAfterEndDate", acceptDonationsAfterEndDate);

            // The whole serialized object is encrypted as one string to form the body, and the
            // reply is decrypted the same way below.
            RequestBody requestBody = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));
            // If no token is stored, the header is sent with an empty value rather than being left
            // out.
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody).url(url).build();

            // execute blocks this job's thread until a reply arrives or a limit expires; network
            // failures surface as exceptions caught further down.
            Response response = client.newCall(request).execute();
            String strResponse = CryptoUtils.decrypt(response.body().string());

            // A null decrypt result, or a body mentioning TEMPORARILY_UNAVAILABLE, is reported as
            // a plain ERROR without trying to parse JSON.
            if (strResponse == null || strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TextPairG(AppConstants.ERROR, null));
                return;
            }

            try {
                JSONObject responseJson = new JSONObject(strResponse);

                // status is compared ignoring case, so "success" and "SUCCESS" both count. Any
                // other status falls through to the message check.
                if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    EventBus.getDefault().post(new TextPairG(AppConstants.SUCCESS, null));
                } else if (responseJson.has("message") && !responseJson.isNull("message")) {
                    String errorMsg = responseJson.getString("message");
                    EventBus.getDefault().post(new TextPairG(AppConstants.ERROR, errorMsg));
                } else {
                    EventBus.getDefault().post(new TextPairG(AppConstants.ERROR, null));
                }

            } catch (Exception e) {
                // Text that is not valid JSON ends up here and is reported as a generic ERROR.
                e.printStackTrace();
                EventBus.getDefault().post(new TextPairG(AppConstants.ERROR, null));
                return;
            }

        } catch (SocketTimeoutException e) {
            // This catch must come before the general one because SocketTimeoutException is a
            // subclass of Exception. In this job both catches post the same generic ERROR.
            e.printStackTrace();
            EventBus.getDefault().post(new TextPairG(AppConstants.ERROR, null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TextPairG(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {}

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
