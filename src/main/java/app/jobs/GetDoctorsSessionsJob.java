/*
 * Loads a list of sessions for the given doctor, hospital, specialty, date and paging values with
 * an authorized GET. It posts the result as a NamedKeyList sorted by each session's start time.
 * onRun appends the parameters to the URL, reads the plain JSON reply, and maps each entry of the
 * "data" object into a PaymentDetails whose general-purpose setters carry session fields. Failures
 * post ERROR with a null list, a temporarily-unavailable reply posts that marker instead, and an
 * invalid-token reply triggers one token refresh and re-run. A static counter lets only the newest
 * instance do work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedKeyList;
import app.model.PaymentDetails;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

public class GetDoctorsSessionsJob extends BaseJob {
    private static final String TAG = "GetDoctorsSessionsJob";
    /**
     * Per-class counter; each construction increments it and serial records the new value, so
     * onRun can tell whether a newer instance exists.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Counts runs on this instance so the token refresh is attempted only on the first run.
     */
    private int retryCount;
    private final String docNo, hosId, specId, date, page, offset;
    private final int serial = instanceCounter.incrementAndGet();

    public GetDoctorsSessionsJob(final String docNo, final String hosId, final String specId, final String date, final String page, final String offset) {
        this.docNo = docNo;
        this.hosId = hosId;
        this.specId = specId;
        this.date = date;
        this.page = page;
        this.offset = offset;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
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

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String url = AppConstants.BASE_URL + AppConstants.GET_DOCTORS_SESSIONS;

            // Values are concatenated as given with no encoding, so each must already be valid
            // inside a query string.
            url += "?docNo=" + docNo + "&hosId=" + hosId + "&specId=" + specId + "&date=" + date + "&page=" + page + "&offset=" + offset;

            Response response = client.newCall(
                    new Request.Builder()
                            .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                            .get()
                            .url(url)
                            .build()
            ).execute();

            // The reply is read as plain JSON text; no decryption step is applied in this job.
            String result = response.body().string();

            if (result == null) {
                EventBus.getDefault().post(new NamedKeyList(AppConstants.ERROR, null));
                return;
            }

            // A reply containing the temporarily-unavailable marker is posted with that marker as
            // its status rather than as ERROR.
            if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // Any reply without a success status (matched ignoring case) is handled in
                    // this block, which returns before the data is read.
                    if (!jsonObject.has("status") || !jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Refresh the token once and run again
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The re-run posts its own event, so this run must return
                                    // instead of posting INVALID_TOKEN below.
                                    onRun();
                                    return;
                                }
                                EventBus.getDefault().post(new NamedKeyList(AppConstants.INVALID_TOKEN, null));
                            } else {
                                EventBus.getDefault().post(new NamedKeyList(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NamedKeyList(AppConstants.ERROR, null));
                        }
                        return;
                    }

                    String status = jsonObject.getString("status");

                    // getJSONObject throws if "data" is missing or is not an object, and the catch
                    // below turns that into ERROR.
                    JSONObject jData = jsonObject.getJSONObject("data");
                    // names() returns null for an empty data object, so an empty array is used
                    // and an empty list is posted.
                    JSONArray jKeys = jData.names() != null ? jData.names() : new JSONArray();

                    List<PaymentDetails> values = new ArrayList<>();
                    // Each key of the data object names one session entry; the key is used only to
                    // look that entry up.
                    for (int i = 0; i < jKeys.length(); ++i) {
                        JSONObject items = jData.getJSONObject(jKeys.getString(i));
                        // Each getter here throws when its field is missing or has the wrong type,
                        // so a single bad entry turns the whole reply into ERROR rather than being
                        // skipped.
                        String date_ = items.getString("appDate");
                        String hosId_ = items.getString("hosId");
                        String specId_ = items.getString("specID");
                        String docNo_ = items.getString("docNo");
                        double docFee_ = items.getDouble("docFee");
                        double amount_ = items.getDouble("amount");
                        double hosFee_ = items.getDouble("hosFee");
                        String startTime = items.getString("startTime");
                        String hosName_ = items.getString("hosName");
                        String appDay = items.getString("appDay");
                        String remarks = items.getString("remarks");
                        int activePatient = items.getInt("activePatient");
                        int nextNo = items.getInt("nextNo");

                        // Session start in epoch millis, used as the sort key
                        String myDate = date_ + " " + startTime;
                        // The pattern expects appDate as day-month-year joined by dashes and
                        // startTime as 24-hour hours:minutes, and it parses in the device's
                        // default time zone. If parsing fails, the stack trace is printed and the
                        // sort key stays 0.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                        long milliseconds = 0;
                        try {
                            Date mDate = sdf.parse(myDate);
                            milliseconds = mDate.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // The fields carry session data: note holds docNo, mainLabel the date,
                        // status activePatient, hintText appDay, imageUrl the start time, count
                        // nextNo, code the remarks, and reference the start time in millis as
                        // text.
                        PaymentDetails paymentDetails = new PaymentDetails();
                        paymentDetails.setNote(docNo_);
                        paymentDetails.setMainLabel(date_);
                        paymentDetails.setStatus(activePatient);
                        paymentDetails.setHintText(appDay);
                        paymentDetails.setImageUrl(startTime);
                        paymentDetails.setAmount(amount_);
                        paymentDetails.setCount(nextNo);
                        paymentDetails.setCode(remarks);
                        paymentDetails.setReference(milliseconds + "");

                        values.add(paymentDetails);
                    }
                    // References are compared as strings, not numbers. Equal-length digit strings
                    // order the same as their values, and an entry whose time failed to parse has
                    // "0", which sorts before any reference starting with 1 to 9.
                    Collections.sort(values, new Comparator<PaymentDetails>() {
                        @Override
                        public int compare(PaymentDetails p1, PaymentDetails p2) {
                            return p1.getReference().compareTo(p2.getReference());
                        }
                    });

                    // Posted with plain post, not postSticky, so only subscribers registered at
                    // this moment receive the list.
                    EventBus.getDefault().post(new NamedKeyList(status, values));
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NamedKeyList(AppConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new NamedKeyList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {
            // Network and request failures end here as ERROR with no list, and the exception is
            // not logged.
            EventBus.getDefault().post(new NamedKeyList(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
