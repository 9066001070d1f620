package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.q_2;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.CryptoUtils;
import employee.EmployeeInfo;
import app.events.NoteGroup;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import static app.config.AppConstants.*;

public class PendingRegistrationsJob extends BaseJob {

    private final static AtomicInteger runCounter = new AtomicInteger(0);
    private final int jobSequence = runCounter.incrementAndGet();
    private static final String TAG = "u1";
    private final int pageNo;
    private int attempts;

    public PendingRegistrationsJob(int pageNo) {
        this.pageNo = pageNo;
    }

    @Override
    public void l() {
        // do nothing
    }

    @Override
    public void n() throws Throwable {
        // Only the most recently created instance of this job runs.
        if (jobSequence != runCounter.get()) {
            return;
        }

        attempts++;
        a0_2 http;
        c0_2 request;
        SharedPreferences sharedPref;
        String encrypted;

        try {
            http = new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            sharedPref = b().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String URL = BASE_URL + GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS + "?pageNo=" + pageNo;
            Log.d(TAG, "GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS url: " + URL);

            request = new c0_2.a_2()
                    .a(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .d()
                    .s(URL)
                    .b();

            encrypted = http.b(request).i().a().E();
            String result = CryptoUtils.decrypt(encrypted);

            Log.d(TAG, "GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS encResult: " + encrypted);
            Log.d(TAG, "GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS Response: " + result);

            if (result != null) {
                if (!result.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        ArrayList<EmployeeInfo> employeeList = new ArrayList<>();

                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                            String status = jsonObject.getString("status");

                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject employeeObject = dataArray.getJSONObject(i);
                                EmployeeInfo employeeInfo = new EmployeeInfo();
                                employeeInfo = employeeInfo.parse(employeeObject);
                                employeeList.add(employeeInfo);
                            }
                            c_2.c().l(new NoteGroup(status, employeeList));
                        } else if (jsonObject.has("error")) {
                            String error = jsonObject.getString("error");
                            if (error.equalsIgnoreCase(INVALID_TOKEN)) {
                                if (attempts < 2) {
                                    if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(SUCCESS)) {
                                        n();
                                    } else {
                                        c_2.c().l(new NoteGroup(INVALID_TOKEN, null));
                                    }
                                } else {
                                    c_2.c().l(new NoteGroup(ERROR, null));
                                }
                            } else {
                                c_2.c().l(new NoteGroup(ERROR, null));
                            }
                        } else {
                            c_2.c().l(new NoteGroup(ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        c_2.c().l(new NoteGroup(ERROR, null));
                    }
                } else {
                    c_2.c().l(new NoteGroup(TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                c_2.c().l(new NoteGroup(ERROR, null));
            }
        } catch (Exception e) {
            c_2.c().l(new NoteGroup(ERROR, null));
        }
    }

    @Override
    protected void m(int cancelReason, Throwable throwable) {
        // do nothing
    }

    @Override
    protected q_2 s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
