/*
 * Fetches one page of reject reasons, decrypts the reply and posts the parsed options on the
 * EventBus as a ChoiceGroup. Each data element becomes a ChoiceOption through fromJson, and the
 * list is posted with the SUCCESS status. TEMPORARILY_UNAVAILABLE and INVALID_TOKEN are posted as
 * those statuses with a null list, and other failures as ERROR. An INVALID_TOKEN reply leads to
 * one refreshAuthToken() and one nested onRun(), limited by the attempts count. Only the newest
 * constructed instance proceeds.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.ewa.model.ChoiceOption;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ChoiceGroup;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class RejectReasonsJob extends BaseJob {

    private final static String TAG = "RejectReasonsJob";
    // Class-wide counter; comparing it with runId in onRun tells whether a newer RejectReasonsJob
    // has been constructed since this one.
    private final static AtomicInteger latestRunId = new AtomicInteger(0);

    private final int runId = latestRunId.incrementAndGet();
    private final int pageNo;
    // Counts onRun() calls on this instance, including the nested one after a token refresh, which
    // limits refreshes to one.
    private int attempts;

    public RejectReasonsJob(int pageNo) {
        this.pageNo = pageNo;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception and posts ERROR, so only a Throwable that is not an
        // Exception can lead here.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // makes sure that only the latest run is not skipped
        if (latestRunId.get() != 0 && runId != latestRunId.get()) return;
        attempts ++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences =
                    getApplicationContext().getSharedPreferences(
                            AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);

            // The page number is appended as given; pageNo 4 yields ?pageNo=4.
            String url = AppConstants.BASE_URL
                    + AppConstants.GET_EWA_REJECT_REASONS
                    + "?pageNo=" + pageNo;

            Log.d(TAG, "GET_EWA_REJECT_REASONS url: " + url);

            Request request =
                    new Request.Builder()
                            .addHeader(AppConstants.AUTHORIZATION,
                                    sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                            .get()
                            .url(url)
                            .build();

            String encResult = client.newCall(request).execute().body().string();
            // Decryption happens before the null check below, so a null from CryptoUtils.decrypt is
            // reported as ERROR.
            String result = CryptoUtils.decrypt(encResult);

            // Logging comes after decryption, so a decrypt call that throws leaves neither line
            // written.
            Log.d(TAG, "GET_EWA_REJECT_REASONS encResult: " + encResult);
            Log.d(TAG, "GET_EWA_REJECT_REASONS Response: " + result);

            if (result != null) {
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonResult = new JSONObject(result);

                        // Created before the status check but only filled and posted on SUCCESS;
                        // failure paths post a null list instead.
                        ArrayList<ChoiceOption> jobReasons = new ArrayList<>();

                        if (jsonResult.has("status")
                                &&
                                jsonResult.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = jsonResult.getString("status");

                            JSONArray dataArray = jsonResult.getJSONArray("data");
                            int numberOfItemsInResp = dataArray.length();
                            JSONObject reasonJson;
                            // An empty data array yields an empty list posted with SUCCESS; a
                            // malformed element throws and the inner catch posts ERROR instead of
                            // a partial list.
                            for (int i = 0; i < numberOfItemsInResp; i++) {
                                reasonJson = dataArray.getJSONObject(i);

                                ChoiceOption contentGroup = new ChoiceOption().fromJson(reasonJson);

                                jobReasons.add(contentGroup);
                            }

                            EventBus.getDefault().post(new ChoiceGroup(status, jobReasons));

                        } else {

                            if (jsonResult.has("error") &&
                                    jsonResult.getString("error")
                                            .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                                // Trace: the first run has attempts at 1, so the token is
                                // refreshed and onRun() runs again with attempts at 2; a second
                                // INVALID_TOKEN reply then posts ERROR below.
                                if (attempts < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null
                                            && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                                        // The nested call repeats the runId check and rereads the
                                        // access token from SharedPreferences; its outcome is the
                                        // only event posted on this path.
                                        onRun();

                                    } else {

                                        // A refresh that returns nothing or a non-success status
                                        // is reported as INVALID_TOKEN, kept apart from ERROR.
                                        EventBus
                                                .getDefault()
                                                .post(new ChoiceGroup(
                                                        AppConstants.INVALID_TOKEN,
                                                        null));
                                    }
                                } else {
                                    EventBus
                                            .getDefault()
                                            .post(new ChoiceGroup(AppConstants.ERROR, null));
                                }
                            } else {
                                EventBus
                                        .getDefault()
                                        .post(new ChoiceGroup(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus
                                .getDefault()
                                .post(new ChoiceGroup(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus
                            .getDefault()
                            .post(new ChoiceGroup(
                                    AppConstants.TEMPORARILY_UNAVAILABLE,
                                    null));
                }
            } else {
                EventBus
                        .getDefault()
                        .post(new ChoiceGroup(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Failures outside the inner try, such as network errors, post ERROR without printing
            // the stack trace.
            EventBus
                    .getDefault()
                    .post(new ChoiceGroup(AppConstants.ERROR,null));
        }
    }

    @Override
    public void onAdded() {

    }
}
