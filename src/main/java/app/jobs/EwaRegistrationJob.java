/*
 * Submits an EWA registration approval for a record identified by a numeric id, with an eligible
 * percentage and a monthly pay amount, and reports the result over the default EventBus. onRun
 * encrypts a JSON payload, posts it with the stored access token using 120-second timeouts,
 * decrypts the reply and picks an outcome. Parsed replies are posted as KeyValueText events, while
 * empty replies, unavailable-service replies, parse failures and exceptions are posted as
 * AddShopResult events, so code waiting for this job receives either type. An invalid-token reply
 * allows one token refresh and a recursive onRun, limited by the attempts counter.
 */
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
import app.events.AuthRefreshCompletedEvent;
import app.events.KeyValueText;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class EwaRegistrationJob extends BaseJob {
    private static final String TAG = "EwaRegistrationJob";

    /**
     * Static for this class only, so only EwaRegistrationJob instances supersede each other, while
     * jobs of other classes keep their own counters.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    private final int jobId = idCounter.incrementAndGet();
    /**
     * Incremented on every entry to onRun, including the recursive call, and this count is what
     * limits the token refresh to one.
     */
    private int attempts;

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
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind is run
        if (idCounter.get() != 0 && this.jobId != idCounter.get()) {
            // An older instance stops here and posts nothing.
            return;
        }

        attempts++;
        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            String url = AppConstants.BASE_URL + AppConstants.POST_EWA_APPROVE_REGISTRATION_REQUEST;

            JSONObject msg = new JSONObject();
            // The id goes in as a JSON number, while the two amounts go in as strings exactly as
            // the caller passed them.
            msg.put("id", this.id);
            msg.put("eligiblePct", this.eligiblePct);
            msg.put("monthlyPayAmount", this.monthlyPayAmount);


            // The payload is encrypted as a whole and sent as plain text, and the reply is
            // decrypted with the matching CryptoUtils call.
            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(msg.toString()));

            Log.d(TAG, "POST_EWA_REGISTRATION url: " + url);
            Log.d(TAG, "POST_EWA_REGISTRATION body: " + msg);

            Request.Builder httpRequestBuilder = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url);
            // A null response body throws here and reaches the outer Exception handler, which
            // posts an AddShopResult with ERROR.
            String encryptedResult = httpClient.newCall(httpRequestBuilder.build()).execute().body().string();

            String result = CryptoUtils.decrypt(encryptedResult);
            Log.d(TAG, "POST_EWA_REGISTRATION encryptedResult: " + encryptedResult);
            Log.d(TAG, "POST_EWA_REGISTRATION result: " + result);


            // A null or empty decrypted reply skips parsing and posts an AddShopResult with ERROR.
            if (result != null && !result.equalsIgnoreCase("")) {
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject mainObject = new JSONObject(result);
                        // The checks run in order: a success status first, then an invalid-token
                        // error, then a non-null "data" value posted as the text of a FAILED
                        // event, and finally FAILED with a null value.
                        if (mainObject.has("status") && mainObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            EventBus.getDefault().post(new KeyValueText(AppConstants.SUCCESS, ""));
                        } else if (mainObject.has("error") && mainObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Retry once after the token has been refreshed
                            if (attempts < 2) {
                                // Runs only on the first pass. For example, a first call with an
                                // expired token refreshes it and reruns with attempts at 2, and a
                                // second invalid-token reply then posts ERROR.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                    onRun();
                                else
                                    EventBus.getDefault().post(new KeyValueText(AppConstants.INVALID_TOKEN, ""));
                            } else
                                EventBus.getDefault().post(new KeyValueText(AppConstants.ERROR, ""));

                         } else if(mainObject.has("data") && !mainObject.isNull("data"))
                                EventBus.getDefault().post(new KeyValueText(AppConstants.FAILED,mainObject.getString("data")));
                             else
                                 EventBus.getDefault().post(new KeyValueText(AppConstants.FAILED,null));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A reply that is not valid JSON lands here and is posted as an
                        // AddShopResult, not as a KeyValueText.
                        EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null,0,""));
                    }
                } else
                    EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null, 0,""));
            } else
                EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null,0,""));
        } catch (SocketTimeoutException ste) {
            // This handler must come before the general Exception one, because Java rejects a
            // subclass catch placed after its superclass. A timeout on any of the three 120-second
            // limits posts the "mcash_account_validation_timeout" status.
            ste.printStackTrace();
            EventBus.getDefault().post(new AddShopResult("mcash_account_validation_timeout", null,0,""));
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null,0,""));
        }
    }
}
