/*
 * Asks the server to act on a money reminder identified by a numeric id and reports the outcome as
 * a KeyValue2 event. onRun builds a small JSON object, encrypts it as a text/plain POST body, and
 * decrypts the reply. The reply maps to SUCCESS, to ERROR with the server's message, to FAILED, or
 * to INVALID_TOKEN. An INVALID_TOKEN error on the first run triggers one refreshAuthToken call and
 * a nested onRun, limited by the per-instance attempts count. A static counter lets only the
 * newest instance send.
 */
package app.jobs;

import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.KeyValue2;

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
import static app.config.AppConstants.POST_SEND_MONEY_REMINDER;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class SendMoneyReminderJob extends BaseJob {

    private static final String TAG = "SendMoneyReminderJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    private final long reminderId;
    /**
     * Incremented at the start of each onRun, so it reads 1 on the first run and 2 inside the
     * nested run after a token refresh.
     */
    private int attempts;

    public SendMoneyReminderJob(long id) {
        instanceId = instanceCounter.incrementAndGet();
        this.reminderId = id;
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
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences mpgPrefs = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, 0);
            String deviceId = mpgPrefs.getString(DEVICE_ID, "");
            okhttp3.MediaType TEXT = okhttp3.MediaType.parse("text/plain; charset=utf-8");
            final String URL = BASE_URL + POST_SEND_MONEY_REMINDER;

            // For reminder id 42 the body before encryption is {"id":42,"startDateMilSec":""}; the
            // start date is always sent as an empty string.
            JSONObject object = new JSONObject();
            object.put("id", reminderId);
            object.put("startDateMilSec", "");

            try {
                okhttp3.RequestBody body = okhttp3.RequestBody.create(TEXT, CryptoUtils.encrypt(object.toString()));
                okhttp3.Request request = new okhttp3.Request.Builder()
                        .addHeader(AUTHORIZATION, mpgPrefs.getString(ACCESS_TOKEN, "")).post(body).url(URL).build();

                String result = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

                // Only null is treated as an empty reply here. An empty decrypted string fails
                // JSON parsing below and is reported as ERROR by the inner catch.
                if (result == null) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new KeyValue2(ERROR, null));
                } else {
                    if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new KeyValue2(ERROR, null));
                        return;
                    }

                    try {
                        JSONObject jObj = new JSONObject(result);

                        // A success posts an empty string as its value; no other field of the
                        // reply is read.
                        if (jObj.has("status") && jObj.getString("status").equalsIgnoreCase(SUCCESS)) {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new KeyValue2(SUCCESS, ""));
                        }else if (jObj.has("data") && jObj.getString("data")!=null){
                            JSONObject itemData = jObj.getJSONObject("data");
                            if (itemData.has("message") && itemData.getString("message") != null){
                                // A message inside data is passed on as the event value; without
                                // one, the value is an empty string.
                                org.greenrobot.eventbus.EventBus.getDefault().post(new KeyValue2(ERROR, itemData.getString("message")));
                            }else{
                                org.greenrobot.eventbus.EventBus.getDefault().post(new KeyValue2(ERROR, ""));
                            }
                        } else {
                            if (jObj.has("error") &&
                                    jObj.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                                // retry once after refreshing the access token
                                if (attempts < 2) {
                                    // attempts is 1 on the first run, so one refresh is allowed.
                                    // If the nested run sees INVALID_TOKEN again, attempts is 2
                                    // and ERROR is posted.
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null
                                            && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                        // The nested run builds a new request with whatever
                                        // ACCESS_TOKEN is then in preferences. If a newer
                                        // SendMoneyReminderJob was created in the meantime, it
                                        // returns at the instance check and posts nothing.
                                        this.onRun();
                                    } else {
                                        // A refresh that returns null or a non-success status is
                                        // reported as INVALID_TOKEN instead of ERROR.
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new
                                                KeyValue2(INVALID_TOKEN, null));
                                    }
                                } else {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new
                                            KeyValue2(ERROR, null));
                                }
                            } else {
                                // A non-success reply with neither a data field nor an
                                // INVALID_TOKEN error posts FAILED with a null value.
                                org.greenrobot.eventbus.EventBus.getDefault().post(new KeyValue2(FAILED, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        org.greenrobot.eventbus.EventBus.getDefault().post(new KeyValue2(ERROR, null));
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // A timeout is reported with this separate status string instead of ERROR.
                org.greenrobot.eventbus.EventBus.getDefault().post(new KeyValue2("mcash_account_validation_timeout", null));
            } catch (Exception e) {
                e.printStackTrace();
                org.greenrobot.eventbus.EventBus.getDefault().post(new KeyValue2(ERROR, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(new KeyValue2(ERROR, null));
        }
    }
}
