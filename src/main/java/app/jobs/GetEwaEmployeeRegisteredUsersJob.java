/*
 * Requests one page of registered employees with an authorised GET, decrypts the reply, and
 * converts each element of its "data" array with EmployeeInfo.fromJson. The outcome is posted on
 * EventBus as a NoteSet holding the status and, on success, the list. Only the newest instance,
 * judged by a shared static counter, sends its request. An INVALID_TOKEN reply triggers one token
 * refresh and a recursive onRun, and other failures post ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NoteSet;
import org.greenrobot.eventbus.EventBus;
import app.data.EmployeeInfo;
import app.events.AuthRefreshCompletedEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetEwaEmployeeRegisteredUsersJob extends BaseJob {

    private static final String TAG = "GetEwaEmployeeRegisteredUsersJob";
    /**
     * Sent unchanged as the pageNo query parameter; this job does no range checking on it.
     */
    private final int pageNo;
    private int runCount;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int ticket = instanceCounter.incrementAndGet();

    public GetEwaEmployeeRegisteredUsersJob(int pageNo) {
        this.pageNo = pageNo;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this kind does the request
        if (instanceCounter.get() != 0 && ticket != instanceCounter.get()) {
            return;
        }
        runCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // For example, pageNo 3 gives a URL ending in ?pageNo=3.
            String url = AppConstants.BASE_URL + AppConstants.GET_EWA_EMPLOYEE_REGISTERED_USERS + "?pageNo=" + pageNo;
            Log.d(TAG, "GET_EWA_EMPLOYEE_REGISTERED_USERS url: " + url);

            String authToken = sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "");

            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, authToken)
                    .get()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            String encResult = response.body().string();
            String result = CryptoUtils.decrypt(encResult);

            // Only lengths are logged, which keeps the employee data out of the log; a null string
            // logs as 0.
            Log.d(TAG, "GET_EWA_EMPLOYEE_REGISTERED_USERS encResult length: " + (encResult != null ? encResult.length() : 0));
            Log.d(TAG, "GET_EWA_EMPLOYEE_REGISTERED_USERS Response length: " + (result != null ? result.length() : 0));

            if (result != null) {

                // The marker check runs before JSON parsing and returns at once, so this reply
                // posts TEMPORARILY_UNAVAILABLE rather than ERROR.
                if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new NoteSet(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                    return;
                }
                try {
                    JSONObject object = new JSONObject(result);
                    ArrayList<EmployeeInfo> empInfoList = new ArrayList<>();

                    if (object.has("status") && object.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String status = object.getString("status");
                        JSONArray registeredList = object.getJSONArray("data");

                        for (int i = 0; i < registeredList.length(); i++) {
                            JSONObject obj = registeredList.getJSONObject(i);

                            // Elements are converted in array order; if one element throws, the
                            // catch below drops the whole page and posts ERROR.
                            empInfoList.add(new EmployeeInfo().fromJson(obj));
                        }
                        EventBus.getDefault().post(new NoteSet(status, empInfoList));
                    } else {
                        if (object.has("error") && object.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // runCount is 1 on the first pass and 2 on the recursive retry, so a
                            // token rejected again after refreshing yields ERROR instead of
                            // another refresh.
                            if (runCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The retry re-enters onRun and repeats the ticket check; if a
                                    // newer job exists by then, it returns without posting.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new NoteSet(AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new NoteSet(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NoteSet(AppConstants.ERROR, null));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NoteSet(AppConstants.ERROR, null));
                }
            } else
                EventBus.getDefault().post(new NoteSet(AppConstants.ERROR, null));
        } catch (Exception e) {
            // Failures of the request itself, such as timeouts or a missing body, land here and
            // post ERROR without a stack trace.
            EventBus.getDefault().post(new NoteSet(AppConstants.ERROR, null));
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
