/*
 * Posts a classified listing to the server as a background job and reports the outcome on the
 * default EventBus as an AddShopResult. The caller's JSON request body is merged with payment,
 * category, order, transaction and image fields, encrypted with CryptoUtils and sent with the
 * stored access token. The decrypted reply is sorted into success, server message, invalid token
 * or failure. On an invalid-token reply the job refreshes the token through BaseJob and calls
 * onRun once more, and the attempts field stops it after the second pass. Only the most recently
 * constructed instance ever sends a request.
 */
package app.jobs;

import static app.config.AppConstants.*;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.CryptoUtils;
import app.events.AddShopResult;
import app.events.AuthRefreshCompletedEvent;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ClassifiedPostJob extends BaseJob {

    private static final String TAG = "ClassifiedPostJob";

    /**
     * Shared by all instances, and each constructor takes the next value, so the counter always
     * holds the ticket of the newest job of this class.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Tickets start at 1: creating job A and then job B gives A ticket 1, B ticket 2 and the
     * counter 2, so A's onRun sees a mismatch and returns.
     */
    private final int ticket = counter.incrementAndGet();
    private final String requestBody;
    private final String paymentSource;
    private final String cardId;
    private final String category;
    private final String orderId;
    private final String transactionId;
    private final String images;
    /**
     * Counts passes through onRun on this instance, including the pass re-entered after a token
     * refresh, and limits the refresh to one try.
     */
    private int attempts;

    public ClassifiedPostJob(String requestBody,
                             String paymentSource,
                             String category,
                             String cardId,
                             String orderId,
                             String transactionId, String images) {
        this.requestBody = requestBody;
        this.paymentSource = paymentSource;
        this.cardId = cardId;
        this.category = category;
        this.orderId = orderId;
        this.transactionId = transactionId;
        this.images = images;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // A job superseded by a newer ClassifiedPostJob returns without posting any event, so
        // subscribers hear only from the newest one.
        if(counter.get() != 0 && ticket != counter.get()){
            return;
        }
        // Incremented after the ticket check, so a skipped run does not count.
        attempts += 1;

        try {

            // Builds a fresh client on each run with two-minute connect, write and read limits;
            // hitting a limit raises the SocketTimeoutException caught at the end.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sp = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sp.getString(DEVICE_ID, "");

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            String url = BASE_URL + POST_CLASSIFIED;

            // Throws JSONException if requestBody is not a JSON object, and the outer catch turns
            // that into ERROR; each put replaces any key of the same name already in the body.
            JSONObject jsonObject = new JSONObject(requestBody);
            jsonObject.put("paymentSource", paymentSource);
            jsonObject.put("cardId", cardId);
            jsonObject.put("category", category);
            jsonObject.put("orderId", orderId);
            jsonObject.put("transactionId", transactionId);
            jsonObject.put("images", images);

            // The whole JSON text is encrypted and sent as plain text rather than as
            // application/json.
            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));

            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, sp.getString(ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // A null or empty decrypted reply posts ERROR, and so does a reply containing the
            // temporarily-unavailable marker.
            String responseJsonString = CryptoUtils.decrypt(client.newCall(request).execute().body().string());
            if (responseJsonString == null || responseJsonString.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new AddShopResult(ERROR, null, 0, ""));
            } else if (responseJsonString.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new AddShopResult(ERROR, null, 0, ""));
            } else {
                try {
                    JSONObject responseJson = new JSONObject(responseJsonString);
                    // The branch order matters: a non-success reply that carries a message is
                    // reported as ERROR with that message before the error field is looked at, so
                    // such a reply never triggers a token refresh.
                    if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(SUCCESS)) {
                        String message = responseJson.has("responseBody") ? responseJson.getString("responseBody") : "";
                        // A missing responseCode defaults to 0.
                        int responseCode = responseJson.has("responseCode") ? responseJson.getInt("responseCode") : 0;
                        EventBus.getDefault().post(new AddShopResult(SUCCESS, message, responseCode, ""));
                    } else if (responseJson.has("message") && responseJson.getString("message") != null) {
                        int responseCode = responseJson.has("responseCode") ? responseJson.getInt("responseCode") : 0;
                        EventBus.getDefault().post(new AddShopResult(ERROR, responseJson.getString("message"), responseCode, ""));
                    } else if (responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                        // On the first pass attempts is 1, so one refresh is tried; the nested
                        // onRun raises it to 2, so a second invalid-token reply posts ERROR
                        // instead of looping.
                        if (attempts < 2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                // The nested call repeats the ticket check and the whole request
                                // and posts its own result, so this pass posts nothing more.
                                onRun();
                            } else {
                                EventBus.getDefault().post(new AddShopResult(INVALID_TOKEN, null, 0, ""));
                            }
                        } else {
                            EventBus.getDefault().post(new AddShopResult(ERROR, null, 0, ""));
                        }
                    } else {
                        // isNull also rules out an explicit JSON null, so data is passed on only
                        // when a real value is present.
                        if (responseJson.has("data") && !responseJson.isNull("data")) {
                            String data = responseJson.getString("data");

                            EventBus.getDefault().post(new AddShopResult(FAILED, data, 0, ""));
                        } else {
                            EventBus.getDefault().post(new AddShopResult(FAILED, null, 0, ""));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new AddShopResult(ERROR, null, 0, ""));
                }
            }
        } catch (SocketTimeoutException e){
            e.printStackTrace();
            EventBus.getDefault().post(new AddShopResult("mcash_account_validation_timeout", null, 0, ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new AddShopResult(ERROR, null, 0, ""));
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
