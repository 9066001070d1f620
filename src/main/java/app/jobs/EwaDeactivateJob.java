/*
 * Sends an employee deactivation request with a comment to the server and reports the outcome on
 * the default EventBus as a KeyValuePair of status and detail. The id and comment are packed into
 * JSON, encrypted with CryptoUtils and posted with the stored access token. The decrypted reply is
 * sorted into success, invalid token, or failure with optional data. An invalid-token reply
 * triggers one token refresh through BaseJob followed by a nested onRun, and the attempts field
 * prevents a second refresh. Only the newest constructed instance sends anything.
 */
package app.jobs;

import static app.config.AppConstants.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.KeyValuePair;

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

public class EwaDeactivateJob extends BaseJob {

    private static final String TAG = "EwaDeactivateJob";

    /**
     * Each constructor claims the next number, so the counter equals the newest job's ticket;
     * tickets start at 1.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    private final String comment;
    private final long employeeId;
    private final int ticket = counter.incrementAndGet();
    /**
     * Starts at 0, becomes 1 on the first pass and 2 on the pass re-entered after a refresh.
     */
    private int attempts;

    public EwaDeactivateJob(long employeeId, String comment) {
        this.employeeId = employeeId;
        this.comment = comment;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // An older instance whose ticket lags the counter returns silently; with two jobs created
        // back to back, only the second posts a result.
        if(counter.get() != 0 && ticket != counter.get()){
            return;
        }
        attempts += 1;

        try {
            // The 120-second limits apply to each of connect, write and read; a limit hit ends in
            // the SocketTimeoutException branch.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sp = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            String url = BASE_URL + POST_EWA_EMPLOYEE_DEACTIVATE;

            // employeeId goes in as a JSON number under id; a null comment leaves its key out,
            // since org.json put with a null value removes the key.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", employeeId);
            jsonObject.put("comment", comment);

            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonObject.toString()));

            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, sp.getString(ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            Log.d(TAG, "POST_EWA_REGISTRATION url: " + url);
            // The log lines print the url and the encrypted response under the EwaDeactivateJob tag; the
            // plaintext body and decrypted response are not logged.
            Log.d(TAG, "POST_EWA_REGISTRATION body sent encrypted");
            // execute blocks this job's thread until the server answers or a timeout fires.
            String encryptedResult = client.newCall(request).execute().body().string();
            String result = CryptoUtils.decrypt(encryptedResult);
            Log.d(TAG, "POST_EWA_REGISTRATION encryptedResult: " + encryptedResult);
            Log.d(TAG, "POST_EWA_REGISTRATION result received: " + (result != null));

            // A null or empty decrypted text and the unavailable marker both map to ERROR with a
            // null value.
            if (result == null || result.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new KeyValuePair(ERROR, null));
            } else if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new KeyValuePair(ERROR, null));
            } else {

                try {

                    JSONObject responseJson = new JSONObject(result);

                    if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(SUCCESS)) {

                        // Success carries an empty string rather than null as its value.
                        EventBus.getDefault().post(new KeyValuePair(SUCCESS, ""));
                    } else {
                        if (responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                            // On the first pass attempts is 1, so one refresh is allowed; after
                            // the nested run it is 2, and a repeated invalid token posts ERROR.
                            if (attempts < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                    // The nested run posts its own event, so this pass adds none.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new KeyValuePair(INVALID_TOKEN, ""));
                                }
                            } else {
                                EventBus.getDefault().post(new KeyValuePair(ERROR, ""));
                            }
                        } else {
                            // A data key that holds JSON null is treated the same as a missing
                            // one.
                            if (responseJson.has("data") && !responseJson.isNull("data")) {
                                String data = responseJson.getString("data");

                                EventBus.getDefault().post(new KeyValuePair(FAILED, data));
                            } else {
                                EventBus.getDefault().post(new KeyValuePair(FAILED, null));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new KeyValuePair(ERROR, null));
                }
            }
        } catch (SocketTimeoutException e){
            e.printStackTrace();
            EventBus.getDefault().post(new KeyValuePair("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new KeyValuePair(ERROR, null));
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
