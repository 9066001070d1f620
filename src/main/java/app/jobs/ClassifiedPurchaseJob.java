/*
 * Sends one encrypted purchase request for a classified item and reports the outcome as an
 * AccountResponse on the default EventBus. onRun builds a JSON body from the four constructor
 * values, encrypts it with CryptoUtils and posts it with the stored access token. It then decrypts
 * the reply and maps it to a status: success, a server message, a generic failure, a timeout or an
 * error. An invalid-token reply first refreshes the token through the inherited refreshAuthToken
 * and runs onRun a second time. The static sequence counter makes any instance that is not the
 * newest return without sending or posting anything.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AccountResponse;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import com.birbit.android.jobqueue.RetryConstraint;

public class ClassifiedPurchaseJob extends BaseJob {

    private static final String TAG = "ClassifiedPurchaseJob";
    private final int id;
    /**
     * Counts onRun calls on this instance, including the nested call after a token refresh; the
     * invalid-token branch reads it so that only one refresh is tried.
     */
    private int attempts;
    /**
     * Shared only by instances of this class. Only the constructor increments it, so it always
     * holds the id of the newest job, and onRun compares against that id.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final String itemId;
    private final String cardId;
    private final String orderId;
    private final String transactionId;

    public ClassifiedPurchaseJob(String itemId, String cardId, String orderId, String transactionId) {

        // Ids start at 1. If jobs are created as 1 and then 2, job 1 later sees sequence 2 in
        // onRun and returns without a request or an event.
        id = sequence.incrementAndGet();
        this.itemId = itemId;
        this.cardId = cardId;
        this.orderId = orderId;
        this.transactionId = transactionId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind does any work
        if (sequence.get() != 0 && id != sequence.get())
            return;

        // The first run sets this to 1. After a successful refresh, the nested onRun sets it to 2,
        // so a second invalid-token reply posts ERROR instead of refreshing again.
        attempts++;

        try {
            // Each run builds a new client with 120-second connect, write and read timeouts; a
            // timeout surfaces as SocketTimeoutException, which is caught below.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout( 120, TimeUnit.SECONDS)
                    .writeTimeout( 120, TimeUnit.SECONDS)
                    .readTimeout( 120, TimeUnit.SECONDS)
                    .build();


            final SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            final String uuid = sharedPrefs.getString(AppConstants.DEVICE_ID, "");

            final MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");


            final String url = AppConstants.BASE_URL + AppConstants.POST_CLASSIFIEDS_PURCHASE_BULK_POSTING_PACKAGE;

            final JSONObject requestBody = new JSONObject();
            requestBody.put("id", itemId);
            requestBody.put("cardId", cardId);
            requestBody.put("orderId", orderId);
            requestBody.put("transactionId", transactionId);

            // The whole JSON text is encrypted before sending, so the body is cipher text sent
            // under a plain-text media type rather than JSON.
            final RequestBody body = RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(requestBody.toString()));

            final Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // execute() blocks this job's thread until the reply arrives or a timeout fires.
            String encReult = client.newCall(request).execute().body().string();

            String result = CryptoUtils.decrypt(encReult);


            // A null or empty decryption result is reported as ERROR without parsing.
            if (result != null && !result.equalsIgnoreCase("")) {

                // A reply containing the temporarily-unavailable marker anywhere is reported here
                // as a plain ERROR, not as its own status.
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            final String responseBody = jsonObject.has("responseBody") ? jsonObject.getString("responseBody") : "";
                            // A missing responseBody falls back to an empty string, and a missing
                            // responseCode falls back to 0.
                            final int responseCode = jsonObject.has("responseCode") ? jsonObject.getInt("responseCode") : 0;

                            EventBus.getDefault().post(new AccountResponse(AppConstants.SUCCESS,  responseBody,responseCode,"") );


                        }else if (jsonObject.has("message") && jsonObject.getString("message") != null ) {

                            // The message branch is tested before the invalid-token branch. A
                            // reply carrying both a message and an invalid-token error is
                            // therefore reported as ERROR with that message, and no refresh
                            // happens.
                            final int responseCode = jsonObject.has("responseCode") ? jsonObject.getInt("responseCode") : 0;

                            EventBus.getDefault().post(new AccountResponse(AppConstants.ERROR,  jsonObject.getString("message"),responseCode,""));

                        } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // Refresh the token and retry once
                            if (attempts < 2) {
                                // If refreshAuthToken returns null or a non-success status,
                                // INVALID_TOKEN is posted and the job stops.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if ((refreshResult != null) && (refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))) {
                                    // The nested call repeats the whole request with the refreshed
                                    // token and posts its own event; this call posts nothing
                                    // further.
                                    onRun();
                                } else {

                                    EventBus.getDefault().post(new AccountResponse(AppConstants.INVALID_TOKEN, null, 0, ""));

                                }
                            }else{

                                EventBus.getDefault().post(new AccountResponse(AppConstants.ERROR, null, 0, ""));

                            }

                        }else{

                            // Any other reply is FAILED. It carries the data field as text when
                            // that field is present and not JSON null.
                            EventBus.getDefault().post (new AccountResponse(AppConstants.FAILED, jsonObject.has("data") && !jsonObject.isNull("data") ? jsonObject.getString("data") : null, 0, ""));
                        }


                    }catch (Exception ex){
                        ex.printStackTrace();

                        // Parse errors, such as a result that is not JSON, become ERROR without
                        // being rethrown.
                        EventBus.getDefault().post(new AccountResponse(AppConstants.ERROR, null, 0, ""));

                    }
                } else {

                    EventBus.getDefault().post(new AccountResponse(AppConstants.ERROR, null, 0, ""));
                }
            }else{


                EventBus.getDefault().post(new AccountResponse(AppConstants.ERROR, null, 0, ""));
            }


        } catch (SocketTimeoutException i) {
            i.printStackTrace();

            // This catch must come before the general Exception catch because
            // SocketTimeoutException is a subclass; timeouts get their own status string.
            EventBus.getDefault().post(new AccountResponse("mcash_account_validation_timeout", null, 0, ""));

        }catch (Exception e) {
            e.printStackTrace();

            EventBus.getDefault().post(new AccountResponse(AppConstants.ERROR, null, 0, ""));

        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so request and parsing errors never reach this
        // hook.
        return null;
    }
}
