/*
 * Submits a marketplace shop registration request and reports the outcome as a
 * ShopRegistrationResult on the default EventBus. The job carries no input: the request body is an
 * empty JSON object, encrypted, sent with the stored access token. onRun skips itself if a newer
 * instance exists, POSTs with 120-second timeouts, decrypts the reply and maps it to one event. On
 * an invalid-token reply it may refresh the token through refreshAuthToken and call onRun again,
 * at most once per instance. Timeouts post their own status string, and other exceptions post
 * ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ShopRegistrationResult;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

public class MarketplaceShopRegistrationJob extends BaseJob {
    private static final String TAG = "MarketplaceShopRegistrationJob";

    /**
     * Counts onRun calls on this instance, including the nested call after a token refresh. This
     * count is what limits refreshing to one attempt.
     */
    private int runCount;
    private final int serial;
    private final static AtomicInteger instanceSequence = new AtomicInteger(0);

    public MarketplaceShopRegistrationJob() {
        // Takes the next value of the class-wide counter; the check at the top of onRun compares
        // against it.
        this.serial = instanceSequence.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }


    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Only throwables outside Exception can leave onRun, because each of its paths catches
        // Exception.
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if(instanceSequence.get() != 0 && serial != instanceSequence.get())
            return;
        runCount++;
        try {

            // Timeouts are 120 seconds here, against 60 in the other jobs; a timeout ends in the
            // SocketTimeoutException catch.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences mySharedPref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String authToken = mySharedPref.getString(ACCESS_TOKEN, "");


            String device_id =  mySharedPref.getString(DEVICE_ID, "");
            String MEDIA_TYPE = "text/plain; charset=utf-8";

            String url = BASE_URL+POST_MARKETPLACE_SHOP_REGISTRATION_REQUEST;

            JSONObject jsonObjectBody = new JSONObject();
            // The body is the encryption of the empty object's text "{}".
            RequestBody body = RequestBody.create(MediaType.parse(MEDIA_TYPE), CryptoUtils.encrypt(jsonObjectBody.toString()));

            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, authToken)
                    .post(body)
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            String json = response.body().string();

            String jsonDecrypt = CryptoUtils.decrypt(json);

            // An empty or undecryptable reply, or one whose text contains TEMPORARILY_UNAVAILABLE,
            // posts ERROR before any parsing.
            if (jsonDecrypt == null || jsonDecrypt.equalsIgnoreCase("")) {
                ShopRegistrationResult notSuccessfulEvent = new ShopRegistrationResult(ERROR, null, 0,"");
                EventBus.getDefault().post(notSuccessfulEvent);

                return;
            } else if (jsonDecrypt.contains(TEMPORARILY_UNAVAILABLE)) {
                ShopRegistrationResult notSuccessfulEvent = new ShopRegistrationResult(ERROR, null, 0,"");
                EventBus.getDefault().post(notSuccessfulEvent);

                return;
            } else {



                try {
                    JSONObject mJsonObject = new JSONObject(jsonDecrypt);

                    // Branches are tried in order: SUCCESS status, message, invalid-token error,
                    // data, then a bare FAILED. A reply carrying both a message and an
                    // invalid-token error therefore posts ERROR with the message and never
                    // refreshes the token.
                    if(mJsonObject.has("status") && mJsonObject.getString("status").equalsIgnoreCase(SUCCESS)){

                        String responseBody = "";
                        int responseCode = 0;

                        // responseBody and responseCode are optional and default to an empty
                        // string and 0.
                        if(mJsonObject.has("responseBody")){
                            responseBody = mJsonObject.getString("responseBody");
                        }else{
                            responseBody = "";
                        }

                        if(mJsonObject.has("responseCode")){
                            responseCode = mJsonObject.getInt("responseCode");
                        }else{
                            responseCode = 0;
                        }

                        JSONObject responseObject = new JSONObject();
                        // Both point values are required: a missing key or a non-numeric value
                        // makes getDouble throw, and the inner catch posts ERROR. The second value
                        // is read from surpriceAmountInPoints and written as
                        // surpriseAmountInPoints.
                        responseObject.put("cashbackAmountInPoints",mJsonObject.getDouble("cashbackAmountInPoints"));
                        responseObject.put("surpriseAmountInPoints", mJsonObject.getDouble("surpriceAmountInPoints"));



                        // The points object travels as a JSON string in the last event field.
                        ShopRegistrationResult successfulEvent = new ShopRegistrationResult(SUCCESS, responseBody, responseCode,responseObject.toString());
                        EventBus.getDefault().post(successfulEvent);

                        return;
                    }else if(mJsonObject.has("message") && mJsonObject.getString("message") != null){
                        int responseCode = 0;
                        if(mJsonObject.has("responseCode")){
                            responseCode = mJsonObject.getInt("responseCode");
                        }else{
                            responseCode = 0;
                        }
                        ShopRegistrationResult notSuccessfulEvent = new ShopRegistrationResult(ERROR, mJsonObject.getString("message"),responseCode,"");
                        EventBus.getDefault().post(notSuccessfulEvent);

                        return;
                    } else if(mJsonObject.has("error") && mJsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {

                        // runCount is 1 on the first pass, so one refresh is tried. The nested
                        // onRun raises it to 2, and a second invalid-token reply then posts ERROR
                        // instead of looping.
                        if (runCount < 2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                // The nested call repeats the serial check and posts its own
                                // event. If a newer job was created meanwhile, it returns silently
                                // and no event is posted for this one.
                                onRun();
                            } else {
                                // A failed or null refresh reports INVALID_TOKEN, so listeners can
                                // act on the expired session.
                                ShopRegistrationResult notSuccessfulEvent = new ShopRegistrationResult(INVALID_TOKEN, null,0,"");
                                EventBus.getDefault().post(notSuccessfulEvent);
                            }
                        } else {
                            ShopRegistrationResult notSuccessfulEvent = new ShopRegistrationResult(ERROR, null,0,"");
                            EventBus.getDefault().post(notSuccessfulEvent);
                        }
                    }else if(mJsonObject.has("data") && !mJsonObject.isNull("data")){
                        String dataValue = mJsonObject.getString("data");
                        // Replies that match none of the earlier keys are reported as FAILED, with
                        // the data text when it is present and not null.
                        ShopRegistrationResult notSuccessfulEvent = new ShopRegistrationResult(FAILED, dataValue,0,"");
                        EventBus.getDefault().post(notSuccessfulEvent);

                    }else{
                        ShopRegistrationResult notSuccessfulEvent = new ShopRegistrationResult(FAILED, null,0,"");
                        EventBus.getDefault().post(notSuccessfulEvent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    ShopRegistrationResult notSuccessfulEvent = new ShopRegistrationResult(ERROR, null,0,"");
                    EventBus.getDefault().post(notSuccessfulEvent);
                }
                return;
            }

        } catch (SocketTimeoutException we) {
            we.printStackTrace();

            // Timeouts get a distinct status string rather than ERROR.
            ShopRegistrationResult notSuccessfulEvent = new ShopRegistrationResult("mcash_account_validation_timeout", null,0,"");
            EventBus.getDefault().post(notSuccessfulEvent);

        }catch (Exception e){
            e.printStackTrace();

            ShopRegistrationResult notSuccessfulEvent = new ShopRegistrationResult(ERROR, null,0,"");
            EventBus.getDefault().post(notSuccessfulEvent);
        }


    }
}
