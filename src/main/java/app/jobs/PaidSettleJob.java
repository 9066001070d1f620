/*
 * Sends a settlement request carrying a merchant id, product id, amount, account number and the
 * user-entered password. Each value except the amount is encrypted on its own inside the JSON; the
 * whole object is then encrypted again and sent as a PUT with the stored access token. The
 * decrypted reply is turned into a KeyLabelCount event on the default EventBus. An invalid-token
 * reply triggers one token refresh through refreshAuthToken and a recursive rerun of onRun,
 * bounded by attemptCount. A static counter lets only the newest constructed instance send.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.KeyLabelCount;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

public class PaidSettleJob extends BaseJob {

    private static final String TAG = "PaidSettleJob";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;

    /**
     * Counts the runs of this instance that passed the gate, including the rerun after a token
     * refresh. The invalid-token branch reads it to allow only one refresh.
     */
    private int attemptCount;
    private final String accountNumber;
    private final String userEnteredPassword;
    private final String productId;
    private final double amount;
    private final int merchantId;

    public PaidSettleJob(int merchantId, String productId, double amount, String accountNumber, String userEnteredPassword) {
        super();
        instanceId = instanceCounter.incrementAndGet();
        this.merchantId = merchantId;
        this.productId = productId;
        this.amount = amount;
        this.accountNumber = accountNumber;
        this.userEnteredPassword = userEnteredPassword;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // The counter is at least 1 once any instance exists, so only the most recently
        // constructed instance continues; older ones return with no event.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }
        attemptCount++;

        try {
            // This job uses 60-second connect, write and read limits; a timeout posts its own
            // event key below.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefs.getString(AppConstants.DEVICE_ID, "");

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POST_GET_PAID_SETTLE;
            JSONObject jsonObject = new JSONObject();
            // amount stays a plain JSON number while the other four values become encrypted
            // strings. merchantId + "" turns, for example, 42 into "42" before encryption.
            jsonObject.put("amount", amount);
            jsonObject.put("merchantId", CryptoUtils.encrypt(merchantId + ""));
            jsonObject.put("productId", CryptoUtils.encrypt(productId));
            jsonObject.put("accountNumber", CryptoUtils.encrypt(accountNumber));
            jsonObject.put("userEnteredPassword", CryptoUtils.encrypt(userEnteredPassword));

            // The object, already holding encrypted fields, is encrypted again as a whole to form
            // the body.
            RequestBody requestBody = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));
            Request request = new Request.Builder().header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(requestBody).url(url)
                    .build();

            Response response = client.newCall(request).execute();
            String strResponse = CryptoUtils.decrypt(response.body().string());

            // Parsing happens only for a non-null reply without TEMPORARILY_UNAVAILABLE; anything
            // else goes to the ERROR at the matching else.
            if (strResponse != null && !strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                try {
                    JSONObject responseJson = new JSONObject(strResponse);

                    if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // On success the data string becomes the event label. A success reply
                        // without data is still reported as ERROR with an empty label.
                        if (responseJson.has("data") && !responseJson.isNull("data")) {
                            String str = responseJson.getString("data");
                            EventBus.getDefault().post(new KeyLabelCount(AppConstants.SUCCESS, str, 0));
                        } else {
                            EventBus.getDefault().post(new KeyLabelCount(AppConstants.ERROR, "", 0));
                        }
                    } else if (responseJson.has("data") && responseJson.getString("data") != null) {
                        // Reached for any non-success status that has a data key. data must be an
                        // object here; otherwise getJSONObject throws and the catch reports ERROR.
                        JSONObject dataJson = responseJson.getJSONObject("data");

                        // The error text is read from a message field nested inside data, not from
                        // the top level.
                        if (dataJson.has("message") && dataJson.getString("message") != null) {
                            String errorMsg = dataJson.getString("message");
                            EventBus.getDefault().post(new KeyLabelCount(AppConstants.ERROR, errorMsg, 0));
                        } else {
                            EventBus.getDefault().post(new KeyLabelCount(AppConstants.ERROR, "", 0));
                        }

                    } else if (responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // The first run has attemptCount 1, so it refreshes and calls onRun again,
                        // which raises the count to 2. A second invalid-token reply then reports
                        // ERROR instead of refreshing again. The recursive call also reruns the
                        // gate, so if a newer instance was built meanwhile it returns silently.
                        if (attemptCount < 2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                onRun();
                            } else {
                                // If the refresh fails, INVALID_TOKEN is posted as its own key
                                // rather than the generic ERROR.
                                EventBus.getDefault().post(new KeyLabelCount(AppConstants.INVALID_TOKEN, null, 0));
                            }
                        } else {
                            EventBus.getDefault().post(new KeyLabelCount(AppConstants.ERROR, null, 0));
                        }
                    } else {
                        // FAILED covers replies with no success status, no data and no
                        // invalid-token error, and is distinct from ERROR.
                        EventBus.getDefault().post(new KeyLabelCount(AppConstants.FAILED, null, 0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new KeyLabelCount(AppConstants.ERROR, null, 0));
                }

            } else {
                EventBus.getDefault().post(new KeyLabelCount(AppConstants.ERROR, null, 0));
            }
        } catch (SocketTimeoutException e) {
            // Timeouts post their own key instead of ERROR, so a listener can tell them apart from
            // other failures.
            e.printStackTrace();
            EventBus.getDefault().post(new KeyLabelCount("mcash_account_validation_timeout", null, 0));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new KeyLabelCount(AppConstants.ERROR, null, 0));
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
