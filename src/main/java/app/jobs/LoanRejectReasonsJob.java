/*
 * Fetches the list of loan reject reasons and reports it as a DetailList event on the default
 * EventBus. onRun sends a GET with the saved access token and parses the response body directly as
 * JSON, with no decryption step. On a success status, each element of the "data" array becomes a
 * ResponseMessage, in server order. An invalid-token error triggers one refreshAuthToken call and
 * a rerun of onRun. Other failures post a status constant with a null list. A static counter lets
 * only the newest instance do the work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.DetailList;
import app.model.ResponseMessage;

/**
 * Class to get loan reject reasons
 **/

public class LoanRejectReasonsJob extends BaseJob {

    private static final String TAG = "LoanRejectReasonsJob";
    /**
     * Incremented by each construction, so its value names the newest job; onRun of any older job
     * returns early.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Counts runs of this instance, the rerun after a refresh included; it is never reset.
     */
    private int retryCount;

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance does the work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }
        retryCount++;
        try {
            // Built anew on each run with 60-second timeouts; a timeout throws and ends in the
            // outer catch.
            okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);
            String url = AppConstants.BASE_URL + AppConstants.GET_LOAN_REJECT_REASONS;

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences
                            .getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url).build();
            // The plain body text is used as it is, and a null value is reported as ERROR below.
            String response = httpClient.newCall(request).execute().body().string();
            if (response != null) {
                // This is checked on the raw text before parsing, so a marker anywhere in the body
                // wins over any JSON status.
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("status") && jsonObject.getString("status")
                                .equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            ArrayList<ResponseMessage> responseMessages = new ArrayList<>();
                            // An empty array gives an empty list posted with the success status,
                            // not a null list.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject reasonJson = jsonArray.getJSONObject(i);
                                ResponseMessage responseMessage = new ResponseMessage()
                                        .parse(reasonJson);
                                responseMessages.add(responseMessage);
                            }
                            org.greenrobot.eventbus.EventBus.getDefault().post(new DetailList(status, responseMessages));
                        } else if (jsonObject.has("error") && jsonObject.getString("error")
                                .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // The first pass has retryCount 1, so a refresh and rerun happen. The
                            // rerun has retryCount 2, and a repeated rejection posts ERROR, so
                            // there is at most one refresh per instance.
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus()
                                        .equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun reports through its own event.
                                    onRun();
                                } else {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new DetailList(
                                            AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new DetailList(AppConstants.ERROR,
                                        null));
                            }
                        } else {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new DetailList(
                                    AppConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        // Malformed JSON or a missing "data" array lands here and is reported as
                        // ERROR.
                        e.printStackTrace();
                        org.greenrobot.eventbus.EventBus.getDefault().post(new DetailList(AppConstants.ERROR,
                                null));
                    }
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new DetailList(
                            AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new DetailList(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new DetailList(AppConstants.ERROR, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
            int maxRunCount) {
        // Every Exception is handled inside onRun, so only throwables that are not Exceptions can
        // reach this hook.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

}
