package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.events.DetailList;
import app.model.ResponseMessage;

/**
 * Class to get loan reject reasons
 **/

public class LoanRejectReasonsJob extends BaseJob {

    /**
     * TAG is set but not read anywhere in this job.
     */
    private static final String TAG = "e4";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Counts passes through onRun; the pass after a refresh sees 2, so only one refresh can happen
     * per run.
     */
    private int retryCount;

    @Override
    public void onAdded() {

    }

    /**
     * Only the instance created last does the request; earlier ones return at once.
     */
    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance does the work
        if (instanceId != instanceCounter.get()) {
            return;
        }
        retryCount++;
        try {
            wg.a0_2 httpClient = new wg.a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();
            SharedPreferences sharedPreferences = getContext()
                    .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);
            String url = AppConstants.BASE_URL + AppConstants.GET_LOAN_REJECT_REASONS;

            wg.c0_2 request = new wg.c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, sharedPreferences
                            .getString(AppConstants.ACCESS_TOKEN, ""))
                    .d()
                    .s(url).b();
            // Unlike the other jobs, the body is parsed as it arrives, with no
            // CryptoUtils.decodeResponse step.
            String response = httpClient.b(request).i().a().E();
            if (response != null) {
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("status") && jsonObject.getString("status")
                                .equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            ArrayList<ResponseMessage> responseMessages = new ArrayList<>();
                            // Reasons keep the server's order; an empty array posts a success
                            // event with an empty list.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                ResponseMessage responseMessage = new ResponseMessage()
                                        .parse(jsonObject1);
                                responseMessages.add(responseMessage);
                            }
                            th.c_2.c().l(new DetailList(status, responseMessages));
                        } else if (jsonObject.has("error") && jsonObject.getString("error")
                                .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            if (retryCount < 2) {
                                // refreshAuthToken is called twice in this condition, once for
                                // null and once for the status.
                                if (refreshAuthToken() != null && refreshAuthToken().getStatus()
                                        .equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The nested call repeats the request with the refreshed
                                    // token.
                                    onRun();
                                } else {
                                    th.c_2.c().l(new DetailList(
                                            AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                th.c_2.c().l(new DetailList(AppConstants.ERROR,
                                        null));
                            }
                        } else {
                            th.c_2.c().l(new DetailList(
                                    AppConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        th.c_2.c().l(new DetailList(AppConstants.ERROR,
                                null));
                    }
                } else {
                    th.c_2.c().l(new DetailList(
                            AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                th.c_2.c().l(new DetailList(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Network failures post an error event with no list instead of rethrowing.
            th.c_2.c().l(new DetailList(AppConstants.ERROR, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i,
            int i2) {
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

}
