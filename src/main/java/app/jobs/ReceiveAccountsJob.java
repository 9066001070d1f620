/*
 * Retrieves the bank accounts the user can receive money into and posts them as an ActiveItems
 * event on the default EventBus, with each account wrapped in a PaymentCard. onRun POSTs an
 * encrypted body that contains the encrypted device id, decrypts the reply, and maps the
 * data.accountNumberPojo entries through BankAccount.fromJson. The constructor's selected flag
 * travels unchanged in every posted event, whatever the outcome. An invalid-token reply leads to
 * one token refresh through the base job and a single re-run.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ActiveItems;
import app.events.AuthRefreshCompletedEvent;
import app.model.BankAccount;
import app.model.PaymentCard;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReceiveAccountsJob extends BaseJob {

    private final static String TAG = "ReceiveAccountsJob";
    /**
     * Shared across all ReceiveAccountsJob instances. A job built after this one makes this one's
     * onRun return at once.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Counts onRun entries, including the re-run after a token refresh, to limit refreshing to
     * one.
     */
    private int attemptCount;

    /**
     * Not used for the request. It is only echoed back in each posted ActiveItems.
     */
    private final boolean selected;

    public ReceiveAccountsJob(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Skip if a newer job of this type has been created since.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;

        attemptCount++;
        try{

            OkHttpClient httpClient = (new OkHttpClient.Builder())
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = AppConstants.BASE_URL + AppConstants.GET_RECEIVE_MONEY_ACCOUNTS;

            // The encrypted body is sent as plain text with a UTF-8 charset.
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");

            JSONObject requestJson = new JSONObject();
            // A missing device id is encrypted as an empty string. The whole object is then
            // encrypted again below, so the deviceUuid value is wrapped twice.
            requestJson.put("deviceUuid", CryptoUtils.encrypt(sharedPreferences.getString(AppConstants.DEVICE_ID, "")));

            RequestBody requestBody = RequestBody.create(JSON, CryptoUtils.encrypt(requestJson.toString()));

            Request request = (new Request.Builder())
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(url)
                    .build();

            String responseBodyStr = httpClient.newCall(request).execute().body().string();

            // The reply is decrypted before the unavailable check and before parsing. A null
            // result posts ERROR in the else branch below.
            responseBodyStr = CryptoUtils.decrypt(responseBodyStr);

            if (responseBodyStr != null) {

                if(responseBodyStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                    EventBus.getDefault().post(new ActiveItems(AppConstants.TEMPORARILY_UNAVAILABLE, null, selected));
                    return;
                }


                try {
                    JSONObject jsonObject = new JSONObject(responseBodyStr);

                    if(jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                        String status = jsonObject.getString("status");

                        // Accounts sit under data.accountNumberPojo. An empty array still posts
                        // the success status with an empty list.
                        JSONArray array = jsonObject.getJSONObject("data").getJSONArray("accountNumberPojo");

                        List<PaymentCard> paymentCards = new ArrayList<>();

                        for(int i = 0; i < array.length(); i++){

                            JSONObject obj = array.getJSONObject(i);

                            PaymentCard paymentCard = new PaymentCard();
                            BankAccount bankAccount = new BankAccount().fromJson(obj);
                            // The card id is the account id as text; for example, 15 becomes "15".
                            // The default flag and the BankAccount itself are set on the card as
                            // well.
                            paymentCard.setCardId(bankAccount.getId() + "");
                            paymentCard.setDefault(bankAccount.isDefaultStatus());
                            paymentCard.setAccountDetails(bankAccount);

                            paymentCards.add(paymentCard);
                        }

                        ActiveItems v = new ActiveItems(status, paymentCards, selected);
                        EventBus.getDefault().post(v);
                    }else if(jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)){
                        // The first run has attemptCount 1 and may refresh. The re-run has 2, so a
                        // second invalid-token reply posts ERROR.
                        if(attemptCount < 2){

                            //invalid token
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){

                                // The re-run uses the same instance and resends the encrypted
                                // POST. Only its own event reports the outcome.
                                onRun();

                            } else {
                                EventBus.getDefault().post(new ActiveItems(AppConstants.INVALID_TOKEN, null, selected));
                            }
                        }else {
                            EventBus.getDefault().post(new ActiveItems(AppConstants.ERROR, null, selected));
                        }
                    } else{
                        // Any other reply without a success status is reported as ERROR, still
                        // carrying selected.
                        EventBus.getDefault().post(new ActiveItems(AppConstants.ERROR, null, selected));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new ActiveItems(AppConstants.ERROR, null, selected));
                }
            } else {
                EventBus.getDefault().post(new ActiveItems(AppConstants.ERROR, null, selected));
            }

        }catch (Exception e){
            // Failures in encryption, request building, the network call or decryption end here as
            // ERROR instead of being thrown to the queue.
            EventBus.getDefault().post(new ActiveItems(AppConstants.ERROR, null, selected));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
