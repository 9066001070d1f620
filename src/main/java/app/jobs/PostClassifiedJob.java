/*
 * Posts a classified listing to the server and reports the outcome as an AddShopResult event. The
 * caller supplies the listing as a JSON string. onRun adds the payment source, card id, category,
 * order id, transaction id and images, encrypts the whole object as a text/plain POST body, and
 * decrypts the reply. If the reply's error is INVALID_TOKEN, onRun calls refreshAuthToken once and
 * then runs itself again; the per-instance attempts count limits this to one refresh. A static
 * counter lets only the newest instance send.
 */
package app.jobs;

import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AddShopResult;
import app.events.AuthRefreshCompletedEvent;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.DEVICE_ID;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.FAILED;
import static app.config.AppConstants.INVALID_TOKEN;
import static app.config.AppConstants.POST_CLASSIFIED;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class PostClassifiedJob extends BaseJob {

    private static final String TAG = "PostClassifiedJob";
    private final String payload;
    private final String paymentSource;
    private final String cardId;
    private final String category;
    private final String orderId;
    private final String images;
    /**
     * This counter is shared only by PostClassifiedJob instances; each job class in this document
     * keeps its own.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    /**
     * Incremented at the start of each onRun on this instance: it is 1 on the first run and 2
     * inside the nested run after a token refresh.
     */
    private int attempts;
    private final String transactionId;

    public PostClassifiedJob(String payload, String paymentSource, String category, String cardId, String orderId, String transactionId, String images) {
        instanceId = instanceCounter.incrementAndGet();

        this.payload = payload;
        this.paymentSource = paymentSource;
        this.cardId = cardId;
        this.category = category;
        this.orderId = orderId;
        this.transactionId=transactionId;
        this.images = images;

    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance of this job runs
        if (instanceCounter.get() != 0 && this.instanceId != instanceCounter.get()) return;
        attempts++;
        try {
            // This job allows 120 seconds for connect, write and read, where the other jobs here
            // allow 60.
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();
            SharedPreferences mpgPrefs = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, 0);
            String deviceId = mpgPrefs.getString(DEVICE_ID, "");
            okhttp3.MediaType TEXT = okhttp3.MediaType.parse("text/plain; charset=utf-8");


            final String URL = BASE_URL + POST_CLASSIFIED;



            // Throws JSONException if payload is not a JSON object, and the outer handler reports
            // that as ERROR. put replaces keys of the same name, so a payload holding
            // "category":"old" is sent with the category argument instead.
            JSONObject object = new JSONObject(payload);
            object.put("paymentSource", paymentSource);
            object.put("cardId", cardId);
            object.put("category", category);
            object.put("orderId", orderId);
            object.put("transactionId", transactionId);
            object.put("images", images);

            try {
                // The full object, payload fields included, is encrypted as one string and sent as
                // text/plain.
                okhttp3.RequestBody body = okhttp3.RequestBody.create(TEXT, CryptoUtils.encrypt(object.toString()));
                okhttp3.Request request = new okhttp3.Request.Builder()
                        .addHeader(AUTHORIZATION, mpgPrefs.getString(ACCESS_TOKEN, "")).post(body).url(URL).build();

                String result = CryptoUtils.decrypt(client.newCall(request).execute().body().string());


                // A null reply and an empty decrypted reply are both reported as ERROR.
                if (result == null||result.equalsIgnoreCase("")) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new AddShopResult(ERROR, null, 0,""));
                } else {

                    if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new AddShopResult(ERROR, null, 0, ""));
                        return;
                    }

                    try {
                        JSONObject jObj = new JSONObject(result);


                        // The branches are tested in order: success first, then any reply with a
                        // message, then the token check. So a reply that carries both a message
                        // and an INVALID_TOKEN error posts ERROR with the message and never
                        // refreshes.
                        if (jObj.has("status")
                               && jObj.getString("status").equalsIgnoreCase(SUCCESS)) {

                            // responseBody and responseCode are optional on success and default to
                            // "" and 0.
                            String data = jObj.has("responseBody") ? jObj.getString("responseBody") : "";
                            int responseCode = jObj.has("responseCode") ? jObj.getInt("responseCode") : 0;

                            org.greenrobot.eventbus.EventBus.getDefault().post(new
                                    AddShopResult(SUCCESS, data, responseCode, ""));

                        }else if (jObj.has("message")
                                && jObj.getString("message")!=null){

                            int responseCode = jObj.has("responseCode") ? jObj.getInt("responseCode") : 0;
                            org.greenrobot.eventbus.EventBus.getDefault().post(new AddShopResult(ERROR, jObj.getString("message"), responseCode,""));
                        }
                        else {

                            if (jObj.has("error") &&
                                    jObj.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                                // retry once after refreshing the access token
                                if (attempts < 2) {
                                    // attempts is 1 on the first run, so one refresh is allowed.
                                    // The nested onRun raises it to 2, and if INVALID_TOKEN comes
                                    // back again, ERROR is posted instead of a second refresh.
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null
                                            && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                        // The nested run reads ACCESS_TOKEN from preferences again
                                        // and rebuilds the request. It passes the instance check
                                        // only if no newer PostClassifiedJob was created in the
                                        // meantime; otherwise it returns and no event is posted
                                        // for this job.
                                        this.onRun();
                                    } else {
                                        // A refresh that returns null or a non-success status is
                                        // reported as INVALID_TOKEN instead of ERROR.
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new
                                                AddShopResult(INVALID_TOKEN, null, 0,""));
                                    }
                                } else {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new
                                            AddShopResult(ERROR, null, 0,""));
                                }
                            } else {

                                    // FAILED carries the data field as text when it is present and
                                    // not JSON null; otherwise it carries null.
                                    if(jObj.has("data") && jObj.isNull("data")==false) {
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new AddShopResult(FAILED,
                                                jObj.getString("data"), 0,""));
                                    }else{
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new AddShopResult(FAILED,
                                                null, 0,""));
                                    }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        org.greenrobot.eventbus.EventBus.getDefault().post(new AddShopResult(ERROR, null, 0,""));
                    }
                }

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // A timeout is reported with this separate status string instead of ERROR.
                org.greenrobot.eventbus.EventBus.getDefault().post(new AddShopResult("mcash_account_validation_timeout", null, 0,""));
            } catch (Exception e) {
                e.printStackTrace();
                org.greenrobot.eventbus.EventBus.getDefault().post(new AddShopResult(ERROR, null, 0,""));
            }

        } catch (Exception e) {
            e.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(new AddShopResult(ERROR, null, 0,""));
        }

    }
}
