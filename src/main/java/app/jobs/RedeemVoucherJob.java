/*
 * Redeems a voucher for an account or mobile number and posts the result as an Article event on
 * the default EventBus. It extends the job-queue Job directly and does no token refresh: the
 * stored access token is sent as it is. onRun puts the three fields in a JSON object, encrypts it
 * as one plain-text POST body and decrypts the reply. It then turns the reply data's code and
 * message into an ApiError inside the Article. Replies with a status keep that status and the
 * shouldSaveContact flag. Replies without one are reported as ERROR with the same error details.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.Article;
import app.model.ApiError;
import org.greenrobot.eventbus.EventBus;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class RedeemVoucherJob extends Job {

    private static final String TAG = "RedeemVoucherJob";

    /**
     * Static and raised by each constructor call. Only the instance built last has a serial equal
     * to it, so earlier queued instances return without sending anything.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    private final int serial = counter.incrementAndGet();

    /**
     * Assigned inside onRun, where getApplicationContext is called, so it is null before the first
     * run.
     */
    private SharedPreferences prefs;

    private final String accountOrMobileNumber;
    private final String voucherCode;
    private final String userEnteredPassword;


    public RedeemVoucherJob(String accountOrMobileNumber, String voucherCode, String userEnteredPassword) {
        // Priority 1. The job is kept in memory only and waits until a network is available.
        super(new Params(1).requireNetwork());
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.voucherCode = voucherCode;
        this.userEnteredPassword = userEnteredPassword;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does the work.
        if (this.serial != counter.get()) return;

        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url = AppConstants.BASE_URL + AppConstants.PUT_VOUCHER_RELOAD;
            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");
            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");

            // The three values go into the JSON unencrypted; only the whole body is encrypted
            // below.
            JSONObject params = new JSONObject();
            params.put("accountOrMobileNumber",accountOrMobileNumber);
            params.put("voucherCode",voucherCode);
            params.put("userEnteredPassword",userEnteredPassword);

            RequestBody body = RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(params.toString()));
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            String temp = httpClient.newCall(request).execute().body().string();
            String encryptedResult = CryptoUtils.decrypt(temp);
            if (encryptedResult != null) {
                // A substring test on the decrypted text, before parsing, that posts
                // TEMPORARILY_UNAVAILABLE with an empty message and stops.
                if (encryptedResult.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new Article(AppConstants.TEMPORARILY_UNAVAILABLE, ""));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(encryptedResult);
                    Article article;
                    JSONObject errorObj, dataObj;
                    String status;
                    // Whether status is present, not its value, picks the branch. A reply with any
                    // status, including a failure one, takes this path and keeps that status.
                    if (jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                        // data must hold code, message and shouldSaveContact. Any missing key
                        // throws, and the catch posts a bare ERROR.
                        dataObj = jsonObject.getJSONObject("data");
                        String code = dataObj.getString("code");
                        String message = dataObj.getString("message");
                        boolean shouldSaveContact = dataObj.getBoolean("shouldSaveContact");
                        ApiError error = new ApiError();
                        error.setCode(code);
                        error.setMessage(message);
                        // The account or mobile number is passed back alongside shouldSaveContact.
                        // The other string slots are empty and the final flag is Boolean.FALSE.
                        article = new Article(status, error, "", "", "", "", accountOrMobileNumber, "", shouldSaveContact, Boolean.FALSE);
                    } else {
                        // Without a status, the reply must still carry data with code and message.
                        // These become the error details under ERROR; if either is missing, the
                        // catch posts a bare ERROR instead.
                        status = AppConstants.ERROR;
                        errorObj = jsonObject.getJSONObject("data");
                        String code = errorObj.getString("code");
                        String message = errorObj.getString("message");
                        ApiError error = new ApiError();
                        error.setCode(code);
                        error.setMessage(message);
                        article = new Article(status, error);
                    }
                    EventBus.getDefault().post(article);
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new Article(AppConstants.ERROR, ""));
                }
            } else {
                EventBus.getDefault().post(new Article(AppConstants.ERROR, ""));
            }
        } catch (Exception e) {
            // Network failures, a null response body and encryption errors end here as ERROR with
            // an empty message.
            EventBus.getDefault().post(new Article(AppConstants.ERROR, ""));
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
