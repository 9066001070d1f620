package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AddShopResult;
import app.events.KeyValueText;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

public class EwaRegistrationJob extends BaseJob {
    private static final String TAG = "y6";

    private static final AtomicInteger idCounter = new AtomicInteger(0);
    private final int jobId = idCounter.incrementAndGet();
    private int attempts;

    /**
     * The JSON keys "id", "eligiblePct" and "monthlyPayAmount" below must match what the endpoint
     * expects. JSONObject escapes the values, unlike the concatenated bodies in the other jobs.
     */
    private final long id;
    private String eligiblePct;
    private String monthlyPayAmount;



    public EwaRegistrationJob(long id, String eligiblePct, String monthlyPayAmount) {
        this.id = id;
        this.eligiblePct = eligiblePct;
        this.monthlyPayAmount = monthlyPayAmount;


    }

    @Override
    protected void onCancel(int it, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind is run
        if (this.jobId != idCounter.get()) {
            return;
        }

        attempts++;
        try {

            a0_2 httpClient = new a0_2.a_2()
                    .d(120, TimeUnit.SECONDS)
                    .O(120, TimeUnit.SECONDS)
                    .I(120, TimeUnit.SECONDS)
                    .c();

            SharedPreferences sharedPrefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


            y_2 mediaType = y_2.g("text/plain; charset=utf-8");

            String url = AppConstants.BASE_URL + AppConstants.POST_EWA_APPROVE_REGISTRATION_REQUEST;

            JSONObject msg = new JSONObject();
            msg.put("id", this.id);
            msg.put("eligiblePct", this.eligiblePct);
            msg.put("monthlyPayAmount", this.monthlyPayAmount);


            d0_2 body = d0_2.d(mediaType, CryptoUtils.encrypt(msg.toString()));

            Log.d(TAG, "POST_EWA_REGISTRATION url: " + url);
            // This logs the plaintext request before encryption, so any value here appears in the
            // log output.
            Log.d(TAG, "POST_EWA_REGISTRATION body: " + msg);

            c0_2.a_2 httpRequestBuilder = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(body)
                    .s(url);
            String encryptedResult = httpClient.b(httpRequestBuilder.b()).i().a().E();

            String result = CryptoUtils.decrypt(encryptedResult);
            Log.d(TAG, "POST_EWA_REGISTRATION encryptedResult: " + encryptedResult);
            Log.d(TAG, "POST_EWA_REGISTRATION result: " + result);


            // Both a null and an empty decrypted body are treated as an error before parsing
            // starts.
            if (result != null && !result.equalsIgnoreCase("")) {
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject mainObject = new JSONObject(result);
                        if (mainObject.has("status") && mainObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            c_2.c().l(new KeyValueText(AppConstants.SUCCESS, ""));
                        } else if (mainObject.has("error") && mainObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Retry once after the token has been refreshed
                            if (attempts < 2) {
                                // refreshAuthToken is invoked twice, and only the second result's
                                // status decides the branch.
                                if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                    onRun();
                                else
                                    c_2.c().l(new KeyValueText(AppConstants.INVALID_TOKEN, ""));
                            } else
                                c_2.c().l(new KeyValueText(AppConstants.ERROR, ""));

                         } else if(mainObject.has("data") && !mainObject.isNull("data"))
                                c_2.c().l(new KeyValueText(AppConstants.FAILED,mainObject.getString("data")));
                             else
                                 c_2.c().l(new KeyValueText(AppConstants.FAILED,null));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Parse and transport failures post an AddShopResult, not a KeyValueText
                        // like the branches above. Listeners must subscribe to both event types to
                        // see every outcome.
                        c_2.c().l(new AddShopResult(AppConstants.ERROR, null,0,""));
                    }
                } else
                    c_2.c().l(new AddShopResult(AppConstants.ERROR, null, 0,""));
            } else
                c_2.c().l(new AddShopResult(AppConstants.ERROR, null,0,""));
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            // The timeout key is distinct from ERROR so that the UI can show a timeout-specific
            // message.
            c_2.c().l(new AddShopResult("mcash_account_validation_timeout", null,0,""));
        } catch (Exception ex) {
            ex.printStackTrace();
            c_2.c().l(new AddShopResult(AppConstants.ERROR, null,0,""));
        }
    }
}
