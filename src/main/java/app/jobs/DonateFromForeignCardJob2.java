/*
 * Sends a donation from a foreign card: the password, charity, amount, device id, reference, card,
 * threeDsValue and order id go into one JSON object that is encrypted whole and posted, and the
 * reply is decrypted before it is read. The outcome is posted as a Pair2 event carrying SUCCESS or
 * ERROR and, for some errors, the server's message. Only the latest constructed instance sends, as
 * in the sibling jobs, and no token refresh is tried, so an invalid-token reply is reported as an
 * ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.CryptoUtils;
import app.events.Pair2;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.DEVICE_ID;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.POST_DONATE_FROM_FOREIGN_CARD;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class DonateFromForeignCardJob2 extends BaseJob {
    private final int jobRunId;
    private final String userPassword, reference, threeDsValue;
    private final String charityId, cardId, orderId;
    private final double amount;
    private int retryCount;

    private static final String TAG = "DonateFromForeignCardJob2";
    /**
     * Static counter shared by all instances of this class; each constructor takes the next value
     * as jobRunId, so with jobs 1 and 2 queued only job 2 sends.
     */
    private static final AtomicInteger runCounter = new AtomicInteger(0);

    public DonateFromForeignCardJob2
            (String userPassword, double amount, String reference, String charityId,
             String cardId, String orderId, String threeDsValue) {
        super();
        // Required i run always only the latest job, previous pending jobs will be ignored
        jobRunId = runCounter.incrementAndGet();
        this.userPassword = userPassword;
        this.amount = amount;
        this.reference = reference;
        this.charityId = charityId;
        this.cardId = cardId;
        this.orderId = orderId;
        this.threeDsValue = threeDsValue;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Run only the latest job, ignore previous pending jobs
        if (runCounter.get() != 0 && jobRunId != runCounter.get()) return;
        retryCount++;

        try {
            // build http client
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS).build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            // An absent DEVICE_ID or ACCESS_TOKEN yields an empty string, which is still sent
            // rather than stopping the request.
            String deviceId = prefs.getString(DEVICE_ID, "");
            // get access token
            String accessToken = prefs.getString(ACCESS_TOKEN, "");

            // set media type
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            // set url
            String mUrl = BASE_URL + POST_DONATE_FROM_FOREIGN_CARD;

            JSONObject object = new JSONObject();
            // Android's JSONObject.put removes the key when the value is null, so a null
            // reference, threeDsValue or other string is left out of the body rather than sent as
            // null.
            object.put("userEnteredPassword", userPassword);
            object.put("charityId", charityId);
            // A NaN or infinite amount makes put throw JSONException, which the last catch turns
            // into Pair2(ERROR, null) before any request is sent.
            object.put("amount", amount);
            object.put("deviceId", deviceId);
            object.put("reference", reference);
            object.put("cardId", cardId);
            object.put("threeDsValue", threeDsValue);
            object.put("orderId", orderId);

            // The body is the encrypted text of the whole object rather than JSON, which is why
            // the media type above is text/plain.
            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(object.toString()));

            Request httpRequest = new Request.Builder()
                    .addHeader(AUTHORIZATION, accessToken)
                    .post(body).url(mUrl).build();

            String resString = client.newCall(httpRequest).execute().body().string();
            // decrypt runs before every check; a null result skips parsing and posts Pair2(ERROR,
            // null) at the outer else.
            resString = CryptoUtils.decrypt(resString);

            // check whether response not null
            if (resString != null) {
                // check whether response not temporarily unavailable
                if (!resString.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObj = new JSONObject(resString);
                        // Only a status equal to SUCCESS ignoring case counts; a status of
                        // "failed" with a message "Card declined" posts Pair2(ERROR, "Card
                        // declined").
                        if (jsonObj.has("status") && jsonObj.getString("status").equalsIgnoreCase(SUCCESS)) {
                            EventBus.getDefault().post(new Pair2(SUCCESS, null));
                        } else if (jsonObj.has("message") && !jsonObj.isNull("message")) {
                            EventBus.getDefault().post(new Pair2(ERROR, jsonObj.getString("message")));
                        } else {
                            EventBus.getDefault().post(new Pair2(ERROR, null));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new Pair2(ERROR, null));

                    }
                } else {
                    // An unavailable reply is not reported separately here: subscribers get the
                    // same Pair2(ERROR, null) as for other failures.
                    EventBus.getDefault().post(new Pair2(ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new Pair2(ERROR, null));
            }

        } catch (SocketTimeoutException timeoutException) {
            // This catch has to precede the general one because SocketTimeoutException is an
            // Exception subclass; both post the same event, so subscribers cannot tell a timeout
            // apart.
            timeoutException.printStackTrace();
            EventBus.getDefault().post(new Pair2(ERROR, null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new Pair2(ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
