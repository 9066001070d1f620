/*
 * Asks the server to remove one saved transaction, identified by the given id, type and subType,
 * and reports the outcome as a TextBox event carrying a status string. onRun sends the parameters
 * as an encrypted body with the stored access token and decrypts the reply. It then posts the
 * server's success status, INVALID_TOKEN, TEMPORARILY_UNAVAILABLE or ERROR. An invalid-token reply
 * triggers one token refresh and re-run, and only the most recently constructed instance does any
 * work. onCancel and shouldReRunOnThrowable each post ERROR as well.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.TextBox;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

public class RemoveCommonSavedTransactionJob extends BaseJob {
    private static final String TAG = "RemoveCommonSavedTransactionJob";
    /**
     * Shared per class and compared with serial, so instances built before the newest one skip
     * their run.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Counts runs on this instance so the token refresh is attempted only while it is 1.
     */
    private int retryCount;
    private final long transactionId;
    private int type, subType;
    private final int serial = instanceCounter.incrementAndGet();

    public RemoveCommonSavedTransactionJob(final long transactionId, final int type, final int subType) {
        this.transactionId = transactionId;
        this.type = type;
        this.subType = subType;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // A cancelled job still reports ERROR, so subscribers receive an outcome for it.
        EventBus.getDefault().post(new TextBox(AppConstants.ERROR));
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does any work
        if (instanceCounter.get() != 0 && serial != instanceCounter.get()) return;
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_REMOVE_COMMON_SAVED_TRANSACTION;
            // Labelled as plain text because the body is the encrypted form of the JSON
            // parameters.
            final MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject params = new JSONObject();
            params.put("id", transactionId);
            params.put("type", type);
            params.put("subType", subType);

            Log.d(TAG, "POST_REMOVE_COMMON_SAVED_TRANSACTION url: " + url);
            Log.d(TAG, "POST_REMOVE_COMMON_SAVED_TRANSACTION url: " + params);

            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(params.toString()));
            Response response = client.newCall(
                    new Request.Builder()
                            .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                            .post(body)
                            .url(url)
                            .build()
            ).execute();
            String encResult = response.body().string();
            // Decrypted before parsing; a null result posts ERROR further down.
            String result = CryptoUtils.decrypt(encResult);
            Log.d(TAG, "POST_REMOVE_COMMON_SAVED_TRANSACTION encResult: " + encResult);
            Log.d(TAG, "POST_REMOVE_COMMON_SAVED_TRANSACTION result: " + result);

            if (result != null) {
                // A reply containing the temporarily-unavailable marker anywhere is posted with
                // that marker instead of being parsed.
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");
                            EventBus.getDefault().post(new TextBox(status));
                        } else {
                            if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // Refresh the token once and run again
                                if (retryCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The re-run posts its own TextBox, so this run returns
                                        // without posting.
                                        onRun();
                                        return;
                                    }
                                    EventBus.getDefault().post(new TextBox(AppConstants.INVALID_TOKEN));
                                } else {
                                    EventBus.getDefault().post(new TextBox(AppConstants.ERROR));
                                }
                            } else {
                                EventBus.getDefault().post(new TextBox(AppConstants.ERROR));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new TextBox(AppConstants.ERROR));
                    }
                } else {
                    EventBus.getDefault().post(new TextBox(AppConstants.TEMPORARILY_UNAVAILABLE));
                }
            } else {
                EventBus.getDefault().post(new TextBox(AppConstants.ERROR));
            }
        } catch (Exception e) {
            // Network, encryption and request-building failures end here as ERROR after the stack
            // trace is printed.
            e.printStackTrace();
            EventBus.getDefault().post(new TextBox(AppConstants.ERROR));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Posts ERROR whenever the job queue calls this method, then returns null without
        // inspecting the throwable.
        EventBus.getDefault().post(new TextBox(AppConstants.ERROR));
        return null;
    }
}
