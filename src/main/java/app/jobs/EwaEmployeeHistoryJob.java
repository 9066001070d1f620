/*
 * Fetches one page of history items for a username, decrypts the reply, turns each element of its
 * "data" array into an EwaHistoryItem, and posts the list in a WordList event. A class-wide
 * counter lets only the most recently constructed instance do the work. When the server answers
 * with an INVALID_TOKEN error, the job calls the inherited refreshAuthToken. If the refresh
 * succeeds, it calls onRun again on the same instance, and attemptCount limits this to one refresh
 * per instance. Failures are caught and posted as ERROR, INVALID_TOKEN or TEMPORARILY_UNAVAILABLE
 * instead of being thrown.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.CryptoUtils;
import app.events.WordList;
import app.data.EwaHistoryItem;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import static app.config.AppConstants.*;

public class EwaEmployeeHistoryJob extends BaseJob {

    private static final String TAG = "EwaEmployeeHistoryJob";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId;

    private final int pageNo;
    private final String username;

    /**
     * Counts onRun calls on this instance, including the recursive call after a token refresh. The
     * limit of 2 below allows exactly one refresh.
     */
    private int attemptCount;


    public EwaEmployeeHistoryJob(int page, String idUser) {
        jobId = instanceCounter.incrementAndGet();

        pageNo = page;
        username = idUser;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type does its work
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            return;
        }

        attemptCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // fetch ewa history
            String url = BASE_URL + GET_EWA_EMPLOYEE_HISTORY_FOR_USERNAME + "?pageNo=" + pageNo;
            url = url.replace("{username}", username);
            Log.d(TAG, "GET_EWA_EMPLOYEE_HISTORY_FOR_USERNAME url: " + url);
            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String encResult = client.newCall(request).execute().body().string();
            String jsonResult = CryptoUtils.decrypt(encResult);
            // Logs the raw encrypted reply and only the length of the decrypted text, or 0 when
            // decryption gives null.
            Log.d(TAG, "GET_EWA_EMPLOYEE_HISTORY_FOR_USERNAME encResult: " + encResult);
            Log.d(TAG, "GET_EWA_EMPLOYEE_HISTORY_FOR_USERNAME Response length: " + (jsonResult != null ? jsonResult.length() : 0));

            if (jsonResult != null) {
                if (jsonResult.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new WordList(TEMPORARILY_UNAVAILABLE, null));
                    return;
                }

                try {
                    JSONObject responseObj = new JSONObject(jsonResult);
                    ArrayList<EwaHistoryItem> ewaItems = new ArrayList<>();
                    // getString on "status" runs only after has() confirms the key, so a reply
                    // with no status falls through to the error checks instead of throwing.
                    if (responseObj.has("status") && responseObj.getString("status").equalsIgnoreCase(SUCCESS)) {
                        String status = responseObj.getString("status");
                        JSONArray dataArray = responseObj.getJSONArray("data");
                        // An empty "data" array still posts SUCCESS with an empty list. A missing
                        // "data" makes getJSONArray throw, which ends in ERROR.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObj = dataArray.getJSONObject(i);
                            EwaHistoryItem item = new EwaHistoryItem().fromJson(dataObj);
                            ewaItems.add(item);
                        }

                        EventBus.getDefault().post(new WordList(status, ewaItems));
                        return;
                    }
                    else if (responseObj.has("error") && responseObj.getString("error").equalsIgnoreCase(INVALID_TOKEN)){
                        // Trace: the first run has attemptCount 1 and gets INVALID_TOKEN. The
                        // refresh succeeds and onRun runs again with attemptCount 2. If the token
                        // is rejected again, this test fails and ERROR is posted instead of a
                        // second refresh.
                        if (attemptCount < 2) {
                            // refresh the access token and run once more
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            // A null result or a non-SUCCESS status from the refresh posts
                            // INVALID_TOKEN so listeners can react to the failed login state.
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                // The recursive call repeats the newest-instance check. If another
                                // job of this class was created during the refresh, it returns
                                // without posting anything.
                                onRun();
                                return;
                            }
                            else {
                                EventBus.getDefault().post(
                                        new WordList(INVALID_TOKEN, null));
                                return;
                            }
                        }
                        else {
                            EventBus.getDefault().post(new WordList(ERROR, null));
                            return;
                        }
                    }
                    else {
                        EventBus.getDefault().post(new WordList(ERROR, null));
                        return;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new WordList(ERROR, null));
                    return;
                }
            }
            else {
                EventBus.getDefault().post(new WordList(ERROR, null));
                return;
            }
        }
        catch (Exception e) {
            // Covers request building, network I/O and decryption failures, posting ERROR without
            // printing the stack trace.
            EventBus.getDefault().post(new WordList(ERROR, null));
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
