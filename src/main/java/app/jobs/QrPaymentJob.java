/*
 * Submits a QR code payment to the server and reports the result as an Article event on the
 * default EventBus. onRun builds a JSON body whose string fields other than amount are encrypted
 * one by one, encrypts the whole body again, sends it as a PUT with the stored access token, and
 * decrypts the reply. A success reply becomes an ApiError record plus payment details; a
 * non-success reply with a data object becomes an ERROR event with that record; parse failures, an
 * unavailable service and other exceptions post ERROR with no record, and timeouts post their own
 * key. A counter shared by all instances lets only the newest job send its payment.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.Article;
import app.model.ApiError;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class QrPaymentJob extends BaseJob
{
    private static final String TAG = "QrPaymentJob";

    private final String amount;

    /**
     * Not sent to the server; it is only handed back in the success event.
     */
    private final String accountNumber;

    private final String password;

    private final String merchantId;

    private final String qrCode;

    private final String fullQr;

    private int runCount;

    /**
     * Put into the body as an unencrypted JSON number, unlike the string fields.
     */
    private final double displayAmount;

    private final String reference;

    private static final AtomicInteger instanceCount = new AtomicInteger(0);

    /**
     * Ids from the shared counter: if two jobs are created before either runs, the first one skips
     * and only the second sends a payment.
     */
    private final int jobId = instanceCount.incrementAndGet();

    public QrPaymentJob(String amount, String accountNumber, String password, String merchantId, String qrCode, String fullQr, double displayAmount, String reference)
    {

        this.amount = amount;
        this.accountNumber = accountNumber;
        this.password = password;
        this.merchantId = merchantId;
        this.qrCode = qrCode;
        this.fullQr = fullQr;
        this.displayAmount = displayAmount;
        this.reference = reference;
    }

    @Override
    public void onAdded()
    {
    }

    @Override
    public void onRun() throws Throwable
    {
        // Only the most recently created instance of this job does the request
        if (instanceCount.get() != 0 && jobId != instanceCount.get())
        {
            return;
        }
        runCount++;

        try
        {
            // A fresh client per run with 60 second limits; a stalled call ends in the
            // SocketTimeoutException handler.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

            String strResponse;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            MediaType mediaTypeJson = MediaType.parse("text/plain; charset=utf-8");

            long t = System.currentTimeMillis();
            String url = AppConstants.BASE_URL + AppConstants.POST_ACCOUNT_REFUNDED_MONEY_QR_PAY;

            JSONObject body = new JSONObject();
            // amount goes in as plain text while the other string fields are encrypted
            // individually; the whole JSON is then encrypted again and sent as text/plain.
            body.put("amount", amount);
            body.put("merchantId", CryptoUtils.encrypt(merchantId));
            body.put("userEnteredPassword", CryptoUtils.encrypt(password));
            body.put("qrCode", CryptoUtils.encrypt(qrCode));
            body.put("fullQr", CryptoUtils.encrypt(fullQr));
            body.put("reference", CryptoUtils.encrypt(reference));
            body.put("displayAmount", displayAmount);

            RequestBody requestBody = RequestBody.create(mediaTypeJson, CryptoUtils.encrypt(body.toString()));

            // The access token is read from shared preferences at run time, not when the job was
            // created.
            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, sharedPreferences
                    .getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(requestBody).url(url).build();

            // The raw body is decrypted before any check; a null result from decrypt takes the
            // null branch and posts ERROR.
            strResponse = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            if (strResponse != null)
            {
                // A substring test before parsing; here an unavailable-service reply is reported
                // as plain ERROR with no record.
                if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE))
                {
                    try
                    {

                        JSONObject jsonObject = new JSONObject(strResponse);

                        // Success needs a data object with code, message, shouldSaveContact and
                        // responseCode; a missing or mistyped field throws, and the catch below
                        // then reports ERROR with a null record.
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS))
                        {
                            String status = jsonObject.getString("status");

                            JSONObject data = jsonObject.getJSONObject("data");


                            String code = data.getString("code");
                            String message = data.getString("message");
                            boolean shouldSaveContact = data.getBoolean("shouldSaveContact");
                            int responseCode = data.getInt("responseCode");
                            ApiError apiErrorRecord = new ApiError();
                            apiErrorRecord.setCode(code);
                            apiErrorRecord.setMessage(message);
                            apiErrorRecord.setResponseCode(responseCode);

                            // The success event carries the status as sent, the ApiError record,
                            // the amount, the account number and shouldSaveContact; the remaining
                            // slots are fixed empty strings and false.
                            EventBus.getDefault().post(new Article(status, apiErrorRecord, amount, "", "", accountNumber, "", "", shouldSaveContact, false));
                        } else
                        {

                            // Any non-success reply, including one with no status, is read the
                            // same way; without a data object it throws to the catch and posts
                            // ERROR with a null record.
                            JSONObject data = jsonObject.getJSONObject("data");

                            String code = data.getString("code");
                            String message = data.getString("message");
                            int responseCode = data.getInt("responseCode");
                            ApiError apiErrorRecord = new ApiError();
                            apiErrorRecord.setCode(code);
                            apiErrorRecord.setMessage(message);
                            apiErrorRecord.setResponseCode(responseCode);

                            // shouldSaveContact is not read on this path, and the event uses the
                            // two-argument form.
                            EventBus.getDefault().post(new Article(AppConstants.ERROR, apiErrorRecord));
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
                    }
                } else
                {
                    EventBus.getDefault().post(new Article(AppConstants.ERROR, null));

                }
            } else
            {
                EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
            }


        } catch (SocketTimeoutException e)
        {
            e.printStackTrace();
            // Timeouts get their own key, and this catch has to precede the general Exception
            // catch.
            EventBus.getDefault().post(new Article("mcash_account_validation_timeout", null));
        } catch (Exception ex)
        {

            ex.printStackTrace();

            // Any other failure, such as a network error or a missing response body, posts ERROR
            // with no record.
            EventBus.getDefault().post(new Article(AppConstants.ERROR, null));

        }

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable)
    {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {
        return null;
    }
}
