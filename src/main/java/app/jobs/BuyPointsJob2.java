/*
 * Sends a points purchase to the server as a background job and reports every outcome by posting a
 * CodedLabelCount on the EventBus, rather than by returning or throwing. Each instance takes a
 * ticket from a counter shared by all instances, and onRun checks that ticket so only the newest
 * instance sends anything. onRun builds an encrypted PUT, decrypts the reply and maps it to a
 * status, message and response code. Timeouts, other exceptions, and replies that are unreadable
 * or carry the unavailable marker become error events.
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
import app.model.ApiError;
import app.events.CodedLabelCount;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class BuyPointsJob2 extends BaseJob {

    private static final String TAG = "BuyPointsJob2";
    /**
     * Each constructor increments this shared counter, so it holds the ticket of the newest
     * instance built in this process, or 0 if none has been built.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int ticket;
    private final String amount;
    private final String accountId;
    private final String password;
    private final double points;
    private int runCount;



    public BuyPointsJob2(final String amount, final String accountId, final String password, final double points) {
        super();
        this.ticket = instanceCounter.incrementAndGet();
        this.amount = amount;
        this.accountId = accountId;
        this.password = password;
        this.points = points;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Stale instances return without posting anything: with two built, ticket 1 sees the
        // counter at 2 and stops, while ticket 2 proceeds.
        if (instanceCounter.get() != 0 && ticket != instanceCounter.get())
            return;

        runCount++;
        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            final SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefs.getString(AppConstants.DEVICE_ID, "");

            final MediaType JSON = MediaType.get("text/plain; charset=utf-8");
            JSONObject json = new JSONObject();
            // Each field is encrypted here, and the whole JSON string is encrypted again when the
            // body is built below.
            json.put("accountId", CryptoUtils.encrypt(accountId));
            json.put("amount", CryptoUtils.encrypt(amount));
            json.put("userEnteredPassword", CryptoUtils.encrypt(password));

            String url = AppConstants.BASE_URL + AppConstants.JUSTPAY_PAY_BUY_POINTS;
            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(json.toString()));
            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url)
                    .build();

            // Blocks the job thread until the reply arrives; a 60-second timeout throws
            // SocketTimeoutException, which the outer catch reports separately.
            String encryptedResult = httpClient.newCall(httpRequest)
                    .execute()
                    .body()
                    .string();
            String result = CryptoUtils.decrypt(encryptedResult);
            if (result == null) {
                EventBus.getDefault().post(new CodedLabelCount(AppConstants.ERROR, null, 0));
                return;
            }

            // Checked on the raw text before parsing, so this marker anywhere in the reply
            // overrides any status the reply carries.
            if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new CodedLabelCount(AppConstants.ERROR, null, 0));
                return;
            }

            try {
                JSONObject object = new JSONObject(result);

                // With a status field, the server's values pass through: status "s", message "m"
                // and responseCode 7 post CodedLabelCount("s", "m", 7).
                if (object.has("status")) {
                    String status = object.getString("status");
                    JSONObject dataObj = object.getJSONObject("data");
                    String code = dataObj.getString("code");
                    String message = dataObj.getString("message");
                    // getBoolean throws if this key is missing or is not a boolean, so such a
                    // reply falls to the catch and posts a bare error.
                    dataObj.getBoolean("shouldSaveContact");
                    int responseCode = dataObj.getInt("responseCode");

                    //map error object
                    ApiError apiError = new ApiError();
                    apiError.setCode(code);
                    apiError.setMessage(message);
                    apiError.setResponseCode(responseCode);

                    EventBus.getDefault().post(new CodedLabelCount(status, message, responseCode));

                } else {
                    // Without a status, the event is labelled ERROR but still carries the server's
                    // message and response code.
                    JSONObject dataObj = object.getJSONObject("data");
                    String code = dataObj.getString("code");
                    String message = dataObj.getString("message");
                    int responseCode = dataObj.getInt("responseCode");

                    //map error object
                    ApiError apiError = new ApiError();
                    apiError.setCode(code);
                    apiError.setMessage(message);
                    apiError.setResponseCode(responseCode);

                    EventBus.getDefault().post(new CodedLabelCount(AppConstants.ERROR, message, responseCode));

                }
            } catch (Exception e) {
                // A parse failure or any missing key yields an error with no message and code 0.
                e.printStackTrace();
                EventBus.getDefault().post(new CodedLabelCount(AppConstants.ERROR, null, 0));
            }
        } catch (SocketTimeoutException e) {
            // Must stay ahead of the general Exception catch, which would otherwise make this
            // clause unreachable and fail compilation.
            e.printStackTrace();
            EventBus.getDefault().post(new CodedLabelCount("mcash_account_validation_timeout", null, 0));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CodedLabelCount(AppConstants.ERROR, null, 0));
        }

    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        return null;
    }
}
