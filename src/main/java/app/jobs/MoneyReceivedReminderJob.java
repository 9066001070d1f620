/*
 * Asks the server to send a money-received reminder for the record with the given id and reports
 * the result on EventBus, mostly as KeyValuePair2 events. Only the newest instance, as numbered by
 * the shared static counter, sends anything. Unlike the other jobs, the body is plain JSON sent as
 * application/json, and the reply is parsed without decryption. An INVALID_TOKEN error leads to
 * one token refresh through refreshAuthToken and a second pass through onRun, and the attempts
 * field limits these retries.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.KeyValue2;
import app.events.KeyValuePair2;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class MoneyReceivedReminderJob extends BaseJob {

    private static final String TAG = "MoneyReceivedReminderJob";
    /**
     * Counts passes through onRun on this instance; the token-refresh branch calls onRun again,
     * which raises it to 2 and prevents a further refresh.
     */
    private int attempts;
    private final int instanceId;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Sent as a JSON number under the key "id".
     */
    private final long id;

    public MoneyReceivedReminderJob(long id) {
        this.instanceId = instanceCounter.incrementAndGet();
        this.id = id;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;
        attempts++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POST_MONEY_RECEIVED_REMINDER;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);

            RequestBody body = RequestBody.create(MEDIA_TYPE, jsonObject.toString());

            Request httpRequestBuilder = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String jsonString = client.newCall(httpRequestBuilder)
                    .execute()
                    .body()
                    .string();

            // A null body or one containing TEMPORARILY_UNAVAILABLE ends the run with ERROR and a
            // null value before any parsing.
            if (jsonString == null) {
                EventBus.getDefault().post(new KeyValuePair2(AppConstants.ERROR, null));
                return;
            }

            if (jsonString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new KeyValuePair2(AppConstants.ERROR, null));
                return;
            }

            try {
                JSONObject responseJson = new JSONObject(jsonString);

                if (responseJson.has("status") &&
                        responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // Success carries an empty string as its value, whereas most local errors
                    // carry null.
                    EventBus.getDefault().post(new KeyValuePair2(AppConstants.SUCCESS, ""));
                } else if (responseJson.has("data") && responseJson.getString("data") != null) {
                    String message = responseJson.getString("data");
                    // A data value that reads as empty or as the text "null", in any case, posts
                    // ERROR with an empty value.
                    if (message == null || message.equalsIgnoreCase("") || message.equalsIgnoreCase("null")) {
                        EventBus.getDefault().post(new KeyValuePair2(AppConstants.ERROR, ""));
                    } else {
                        // A real message is posted as KeyValue2, a different event class, so it
                        // reaches only subscribers of KeyValue2 and not those listening for
                        // KeyValuePair2.
                        EventBus.getDefault().post(new KeyValue2(AppConstants.ERROR, message));
                    }
                } else if (responseJson.has("error") &&
                        responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // handle invalid token
                    if (attempts < 2) {
                        // try to refresh the token
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        // A null result, or any status other than SUCCESS, posts INVALID_TOKEN and
                        // stops without sending the request again.
                        if (refreshResult == null || !refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            EventBus.getDefault().post(new KeyValuePair2(AppConstants.INVALID_TOKEN, null));
                            return;
                        }
                        // token refreshed, try again
                        this.onRun();
                    } else {
                        EventBus.getDefault().post(new KeyValuePair2(AppConstants.ERROR, null));
                    }
                } else {
                    // Replies without a SUCCESS status, without data and without an INVALID_TOKEN
                    // error, including those with a different error value, post FAILED.
                    EventBus.getDefault().post(new KeyValuePair2(AppConstants.FAILED, null));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // Also catches exceptions from refreshAuthToken or getStatus during the refresh,
                // posting ERROR with a null value.
                EventBus.getDefault().post(new KeyValuePair2(AppConstants.ERROR, null));
            }

        } catch (SocketTimeoutException exception) {
            exception.printStackTrace();
            // Only a socket timeout posts this separate status string; any other exception from
            // the request or from reading the body posts ERROR.
            EventBus.getDefault().post(new KeyValuePair2("mcash_account_validation_timeout", null));
        } catch (Exception exception) {
            exception.printStackTrace();
            EventBus.getDefault().post(new KeyValuePair2(AppConstants.ERROR, null));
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
