/*
 * Fetches one page of dashboard notifications and posts the outcome as a NamedRecordList2 event on
 * the default EventBus. onRun sends a GET request with the page number as a query parameter and
 * the stored access token. It then parses the reply directly as JSON, with no decryption step. A
 * success reply becomes a list of Notification objects. An invalid-token reply triggers one token
 * refresh through refreshAuthToken and a repeat of onRun, and the per-instance attempts counter
 * stops that from looping. Other outcomes post a status with a null list.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedRecordList2;
import app.model.Notification;
import org.greenrobot.eventbus.EventBus;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDashboardNotificationsJob extends BaseJob {

    private static final String TAG = "GetDashboardNotificationsJob";

    /**
     * Static, so it starts at 0 in each process. While it is still 0 the check in onRun lets the
     * job run; otherwise only the most recently built instance's serial matches.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    private final int serial = counter.incrementAndGet();

    private final int page;

    /**
     * Counts the runs of onRun on this instance, including the repeat after a token refresh. It is
     * what limits that repeat to one.
     */
    private int attempts;

    public GetDashboardNotificationsJob(int page) {
        this.page = page;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does the work.
        if (counter.get() != 0 && this.serial != counter.get()) return;

        attempts++;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // For page 2 this yields the base URL, the endpoint and "?page=2". The page value is
            // not range-checked.
            String url = AppConstants.BASE_URL + AppConstants.GET_DASHBOARD_NOTIFICATIONS + "?page=" + this.page;
            Log.d(TAG, "GET_DASHBOARD_NOTIFICATIONS url: " + url);
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String encryptedResult = httpClient.newCall(request).execute().body().string();
            Log.d(TAG, "GET_DASHBOARD_NOTIFICATIONS Response: " + encryptedResult);
            if (encryptedResult != null) {
                // A plain substring test on the raw reply, done before JSON parsing. If the marker
                // appears anywhere in the body, the job posts TEMPORARILY_UNAVAILABLE and stops.
                if (encryptedResult.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new NamedRecordList2(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(encryptedResult);
                    // has() is checked first, so a reply without status reaches the error branch
                    // instead of throwing.
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String status = jsonObject.getString("status");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        ArrayList<Notification> notifications = new ArrayList<>();
                        // Notifications keep the order of the data array. An empty array posts
                        // success with an empty list, not null.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Notification notification = new Notification().fromJson(jsonArray.getJSONObject(i));
                            notifications.add(notification);
                        }
                        EventBus.getDefault().post(new NamedRecordList2(status, notifications));
                        return;
                    } else {
                        if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // On the first run attempts is 1, so a refresh is allowed. The
                            // repeated onRun raises it to 2, so a second invalid-token reply posts
                            // ERROR instead of refreshing again.
                            if (attempts < 2) {
                                // The repeat passes through the serial check again. If a newer job
                                // was built meanwhile, the repeat returns silently and no event is
                                // posted for this request.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // Token refreshed: repeat the request.
                                    onRun();
                                    // Returning here means this run posts nothing, and the
                                    // repeated run's event is the only one sent.
                                    return;
                                } else {
                                    // A null or unsuccessful refresh is reported as INVALID_TOKEN,
                                    // so listeners can tell it apart from a general ERROR.
                                    EventBus.getDefault().post(new NamedRecordList2(AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new NamedRecordList2(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NamedRecordList2(AppConstants.ERROR, null));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NamedRecordList2(AppConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new NamedRecordList2(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // A network failure or a null response body ends here; this catch posts ERROR without
            // printing the stack trace.
            EventBus.getDefault().post(new NamedRecordList2(AppConstants.ERROR, null));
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
