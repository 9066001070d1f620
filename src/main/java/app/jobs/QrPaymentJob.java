package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.Article;
import app.model.ApiError;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class QrPaymentJob extends BaseJob
{
    private static final String TAG = "a";

    private final String amount;

    private final String accountNumber;

    private final String password;

    private final String merchantId;

    private final String qrCode;

    private final String fullQr;

    private int runCount;

    private final double displayAmount;

    private final String reference;

    private static final AtomicInteger instanceCount = new AtomicInteger(0);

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
    public void l()
    {
    }

    @Override
    public void n() throws Throwable
    {
        // Only the most recently created instance of this job does the request
        if (jobId != instanceCount.get())
        {
            return;
        }
        runCount++;

        try
        {
            a0_2 client = new a0_2.a_2().d(60, TimeUnit.SECONDS).O(60, TimeUnit.SECONDS).I(60, TimeUnit.SECONDS).c();

            String strResponse;

            SharedPreferences sharedPreferences = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            y_2 mediaTypeJson = y_2.g("text/plain; charset=utf-8");

            long t = System.currentTimeMillis();
            String url = AppConstants.BASE_URL + AppConstants.POST_ACCOUNT_REFUNDED_MONEY_QR_PAY;

            JSONObject body = new JSONObject();
            body.put("amount", amount);
            body.put("merchantId", CryptoUtils.encrypt(merchantId));
            body.put("userEnteredPassword", CryptoUtils.encrypt(password));
            body.put("qrCode", CryptoUtils.encrypt(qrCode));
            body.put("fullQr", CryptoUtils.encrypt(fullQr));
            body.put("reference", CryptoUtils.encrypt(reference));
            body.put("displayAmount", displayAmount);

            d0_2 requestBody = d0_2.d(mediaTypeJson, CryptoUtils.encrypt(body.toString()));

            c0_2 request = new c0_2.a_2().a(AppConstants.AUTHORIZATION, sharedPreferences
                    .getString(AppConstants.ACCESS_TOKEN, ""))
                    .k(requestBody).s(url).b();

            strResponse = CryptoUtils.decrypt(client.b(request).i().a().E());

            if (strResponse != null)
            {
                if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE))
                {
                    try
                    {

                        JSONObject jsonObject = new JSONObject(strResponse);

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

                            c_2.c().l(new Article(status, apiErrorRecord, amount, "", "", accountNumber, "", "", shouldSaveContact, false));
                        } else
                        {

                            JSONObject data = jsonObject.getJSONObject("data");

                            String code = data.getString("code");
                            String message = data.getString("message");
                            int responseCode = data.getInt("responseCode");
                            ApiError apiErrorRecord = new ApiError();
                            apiErrorRecord.setCode(code);
                            apiErrorRecord.setMessage(message);
                            apiErrorRecord.setResponseCode(responseCode);

                            c_2.c().l(new Article(AppConstants.ERROR, apiErrorRecord));
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        c_2.c().l(new Article(AppConstants.ERROR, null));
                    }
                } else
                {
                    c_2.c().l(new Article(AppConstants.ERROR, null));

                }
            } else
            {
                c_2.c().l(new Article(AppConstants.ERROR, null));
            }


        } catch (SocketTimeoutException e)
        {
            e.printStackTrace();
            c_2.c().l(new Article("mcash_account_validation_timeout", null));
        } catch (Exception ex)
        {

            ex.printStackTrace();

            c_2.c().l(new Article(AppConstants.ERROR, null));

        }

    }

    @Override
    protected void m(int cancelReason, Throwable throwable)
    {

    }

    @Override
    protected com.birbit.android.jobqueue.q_2 s(Throwable throwable, int runCount, int maxRunCount)
    {
        return null;
    }
}
