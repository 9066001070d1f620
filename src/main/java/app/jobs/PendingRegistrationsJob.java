/*
 * Loads one page of pending employee registrations and posts it as a NoteGroup holding a status
 * and a list of EmployeeInfo. The page number given at construction goes into the query string.
 * The reply is decrypted with CryptoUtils, and on success each element of the data array becomes
 * an EmployeeInfo, in order. Failures post a null list with ERROR, INVALID_TOKEN or
 * TEMPORARILY_UNAVAILABLE. An invalid token triggers one refresh and a rerun of the same page.
 * Only the newest constructed instance runs, so asking for a new page supersedes a queued one.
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

import app.config.CryptoUtils;
import app.data.EmployeeInfo;
import app.events.AuthRefreshCompletedEvent;
import app.events.NoteGroup;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.*;

public class PendingRegistrationsJob extends BaseJob {

    private final static AtomicInteger runCounter = new AtomicInteger(0);
    /**
     * The counter is shared by every instance, so building a job for page 3 while a page 2 job is
     * still queued makes the page 2 job return without posting.
     */
    private final int jobSequence = runCounter.incrementAndGet();
    private static final String TAG = "PendingRegistrationsJob";
    /**
     * Sent unchanged with no range check here, so the server decides what a zero or negative page
     * means.
     */
    private final int pageNo;
    private int attempts;

    public PendingRegistrationsJob(int pageNo) {
        this.pageNo = pageNo;
    }

    @Override
    public void onAdded() {
        // do nothing
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job runs.
        if (runCounter.get() != 0 && jobSequence != runCounter.get()) {
            return;
        }

        attempts++;
        OkHttpClient http;
        Request request;
        SharedPreferences sharedPref;
        String encrypted;

        try {
            http = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            sharedPref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Example: a pageNo of 2 yields BASE_URL, then the endpoint, then ?pageNo=2.
            String URL = BASE_URL + GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS + "?pageNo=" + pageNo;
            Log.d(TAG, "GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS url: " + URL);

            request = new Request.Builder()
                    .addHeader(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(URL)
                    .build();

            encrypted = http.newCall(request).execute().body().string();
            String result = CryptoUtils.decrypt(encrypted);

            Log.d(TAG, "GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS encResult: " + encrypted);
            // Logs 0 when decrypt returned null, so a zero length also covers a body that could
            // not be decrypted.
            Log.d(TAG, "GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS Response length: " + (result != null ? result.length() : 0));

            if (result != null) {
                if (!result.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Built before the status check but posted only on success; every failure
                        // path posts null instead.
                        ArrayList<EmployeeInfo> employeeList = new ArrayList<>();

                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                            String status = jsonObject.getString("status");

                            // An empty array still counts as success and posts an empty list.
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject employeeObject = dataArray.getJSONObject(i);
                                EmployeeInfo employeeInfo = new EmployeeInfo();
                                // The object returned by fromJson replaces the fresh instance, so
                                // the list holds whatever fromJson returns. If it throws for any
                                // element, the whole page is posted as ERROR and no partial list
                                // is posted.
                                employeeInfo = employeeInfo.fromJson(employeeObject);
                                employeeList.add(employeeInfo);
                            }
                            EventBus.getDefault().post(new NoteGroup(status, employeeList));
                        } else if (jsonObject.has("error")) {
                            String error = jsonObject.getString("error");
                            if (error.equalsIgnoreCase(INVALID_TOKEN)) {
                                // attempts counts this call and any rerun, so the page is
                                // requested again after at most one refresh.
                                if (attempts < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new NoteGroup(INVALID_TOKEN, null));
                                    }
                                } else {
                                    EventBus.getDefault().post(new NoteGroup(ERROR, null));
                                }
                            } else {
                                EventBus.getDefault().post(new NoteGroup(ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NoteGroup(ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new NoteGroup(ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new NoteGroup(TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new NoteGroup(ERROR, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new NoteGroup(ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // do nothing
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Only non-Exception throwables can get here, because onRun catches every Exception
        // itself.
        return null;
    }
}
