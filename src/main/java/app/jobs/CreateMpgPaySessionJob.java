package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.PaySessionResult;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Requests a payment session for a card and reports the session, transaction and order ids in a
 * PaySessionResult.
 */
public class CreateMpgPaySessionJob extends BaseJob {
    private static final String TAG = "t";

    /**
     * Only the latest constructed instance passes the check in onRun.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    private int attemptCount;

    private final String amount;
    private final String currency;
    private final String cardId;
    private final int type;


    public CreateMpgPaySessionJob(String amount,
                                  String currency,
                                  String cardId,
                                  int type) {
        this.amount = amount;
        this.currency = currency;
        this.cardId = cardId;
        this.type = type;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(final int cancelReason, final Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work
        if (instanceId != instanceCounter.get()) {
            return;
        }

        attemptCount++;

        try {
            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS).c();

            // The type goes in the query string, while card, currency and amount are each
            // encrypted inside the encrypted body.
            String url = AppConstants.BASE_URL + AppConstants.POST_CREATE_MPG_PAY_SESSION_LOCAL+"?type="+type;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            y_2 mediaType = y_2.g("text/plain; charset=utf-8");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cardId", CryptoUtils.encrypt(cardId));
            jsonObject.put("currency", CryptoUtils.encrypt(currency));
            jsonObject.put("amount", CryptoUtils.encrypt(amount));
            d0_2 requestBody = d0_2.d(mediaType, CryptoUtils.encrypt(jsonObject.toString()));

            String result = client.b(new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .k(requestBody)
                    .s(url)
                    .b()
            ).i().a().E();

            result = CryptoUtils.decrypt(result);

            if (result != null){
                JSONObject jObj = new JSONObject(result);
                // A reply without "status" throws here and ends in the catch with an empty
                // message.
                if (jObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)){
                    if (jObj.has("data") && jObj.getString("data") != null){
                        JSONObject jsonData = jObj.getJSONObject("data");
                        // A missing or null id becomes an empty string, so the success event never
                        // carries a null id.
                        String sessionId = (jsonData.has("sessionId") && !jsonData.isNull("sessionId"))?
                                jsonData.getString("sessionId"):"";
                        String tnxId = (jsonData.has("tnxId") && !jsonData.isNull("tnxId"))?
                                jsonData.getString("tnxId"):"";
                        String orderId = (jsonData.has("orderId") && !jsonData.isNull("orderId"))?
                                jsonData.getString("orderId"):"";
                        c_2.c().l(new PaySessionResult(AppConstants.SUCCESS, sessionId,
                                tnxId, orderId));
                    } else {
                        c_2.c().l(new PaySessionResult(AppConstants.ERROR, null, null, null));
                    }
                } else {
                    // On failure the server's "data" text goes in the orderId slot of the event,
                    // the only field the error events fill.
                    String message = jObj.getString("data");
                    if (!message.equalsIgnoreCase("")){
                        c_2.c().l(new PaySessionResult(AppConstants.ERROR, null, null, message));
                    } else {
                        c_2.c().l(new PaySessionResult(AppConstants.ERROR, null, null, ""));
                    }
                }

            } else {
                c_2.c().l(new PaySessionResult(AppConstants.ERROR, null, null, ""));
            }

        } catch (Exception e) {
            e.printStackTrace();
            c_2.c().l(new PaySessionResult(AppConstants.ERROR, null, null, ""));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable throwable, final int runCount, final int maxRunCount) {
        return null;
    }
}
