/*
 * Sends an employee id to the server as a background job and reports the result by posting a
 * TitledPair2 on the EventBus. A ticket from a counter shared by all instances lets only the
 * newest instance run. onRun posts the encrypted id, decrypts the reply and branches into three
 * cases: success, failure with optional detail, or an invalid token. An invalid token triggers one
 * token refresh and a recursive call of onRun, and the per-instance runCount bounds that
 * recursion.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.TitledPair2;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class EwaActivateJob extends BaseJob {

    private static final String TAG = "EwaActivateJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int ticket;
    private final long employeeId;

    /**
     * Incremented on each onRun call, including the recursive call after a token refresh; a
     * refresh is attempted only while this is below 2.
     */
    private int runCount;

    public EwaActivateJob(final long employeeId) {
        super();
        this.ticket = instanceCounter.incrementAndGet();
        this.employeeId = employeeId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // A newer instance makes this run return silently; this also applies to the recursive
        // rerun, which then posts nothing.
        if (instanceCounter.get() != 0 && ticket != instanceCounter.get())
            return;

        runCount++;

        try {

            // Two-minute timeouts; exceeding one throws SocketTimeoutException, which is reported
            // with its own label below.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType JSON = MediaType.get("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POST_EWA_EMPLOYEE_ACTIVATE;
            JSONObject json = new JSONObject();
            // Only the whole JSON string is encrypted; the id itself goes in as a plain number.
            json.put("id", employeeId);

            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(json.toString()));

            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();


            Log.d(TAG, "POST_EWA_EMPLOYEE_ACTIVATE url: " + url + "");
            // Logs the request JSON as it is before encryption.
            Log.d(TAG, "POST_EWA_EMPLOYEE_ACTIVATE body: " + json + "");

            String encryptedResult = httpClient.newCall(httpRequest).execute().body().string();
            String result = CryptoUtils.decrypt(encryptedResult);

            Log.d(TAG, "POST_EWA_EMPLOYEE_ACTIVATE encryptedResult: " + encryptedResult);
            Log.d(TAG, "POST_EWA_EMPLOYEE_ACTIVATE result: " + result);

            // A null decryption and an empty one both count as an unreadable reply.
            if (result == null || result.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new TitledPair2(AppConstants.ERROR, null));
                return;
            }

            if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TitledPair2(AppConstants.ERROR, null));
                return;
            }

            try {

                JSONObject object = new JSONObject(result);

                // Success is matched ignoring case and posts an empty detail string.
                if (object.has("status") && object.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    EventBus.getDefault().post(new TitledPair2(AppConstants.SUCCESS, ""));
                }
                //invalid token
                else if (object.has("error") && object.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                    //retry with a refreshed token only once
                    if (runCount < 2) {
                        // On the first run runCount is 1, so the token is refreshed and onRun runs
                        // again with runCount 2; if that run also gets an invalid token, it posts
                        // ERROR instead of refreshing again.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        // A null refresh result or a non-success status ends the attempt with an
                        // INVALID_TOKEN event.
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            //retry with the refreshed token
                            this.onRun();
                            // Returning here keeps this outer run from posting anything after the
                            // rerun has posted its own event.
                            return;
                        } else {
                            //can't do anything more here, show invalid token
                            EventBus.getDefault().post(new TitledPair2(AppConstants.INVALID_TOKEN, ""));
                        }

                    } else {
                        EventBus.getDefault().post(new TitledPair2(AppConstants.ERROR, ""));
                    }
                }
                //any other error
                else {
                    //error with details in data, if present
                    if (object.has("data") && !object.isNull("data")) {
                        // isNull is true for a missing key or a JSON null, so
                        // {"status":"x","data":"reason"} posts FAILED with "reason", while
                        // {"status":"x"} posts FAILED with null.
                        EventBus.getDefault().post(new TitledPair2(AppConstants.FAILED, object.getString("data")));
                    } else {
                        EventBus.getDefault().post(new TitledPair2(AppConstants.FAILED, null));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new TitledPair2(AppConstants.ERROR, null));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts get their own label key; this catch must come before the general one for
            // the code to compile.
            EventBus.getDefault().post(new TitledPair2("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TitledPair2(AppConstants.ERROR, null));
        }
    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        // Supplies no retry constraint for any throwable.
        return null;
    }
}
