/*
 * Downloads the fee list from the GET_PP_FEES_LIST endpoint, saves its data array as JSON text in
 * shared preferences under VOUCHER_FEES_ARRAY, then posts a LabelValue event whose label is the
 * outcome. The reply is parsed as plain JSON, with no decryption. On an INVALID_TOKEN error it
 * refreshes the token once and calls onRun again, repeating the request from the start. Other
 * failures post ERROR, INVALID_TOKEN or TEMPORARILY_UNAVAILABLE with a null value. The success
 * event carries only the status and an empty string, so the fee data reaches other code through
 * the stored preference rather than the event.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.LabelValue;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FetchPpFeesJob extends BaseJob {
    private final int instanceId;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private static final String TAG = "FetchPpFeesJob";

    /**
     * Run count for this instance; the token refresh is allowed only while it is below 2, that is,
     * on the first run.
     */
    private int retryCount;

    public FetchPpFeesJob() {
        super();
        // Only the newest instance passes the check in onRun(); older ones return silently.
        instanceId = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // For example, with jobs built as ids 1 and 2, job 1 sees the counter at 2 when it runs
        // and returns here without a request or an event.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // cancel old instances
            return;
        }
        retryCount++;

        try {
            OkHttpClient httpClient;
            httpClient = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();

            SharedPreferences paymasterSharedPref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            paymasterSharedPref.edit();

            String requestUrl = AppConstants.BASE_URL + AppConstants.GET_PP_FEES_LIST;

            // Changes through this editor are written only by the commit on the success path, so
            // every failure leaves a previously saved fee list in place.
            SharedPreferences.Editor type = paymasterSharedPref.edit();

            Request authRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, paymasterSharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(requestUrl)
                    .build();

            // Read in full regardless of HTTP status, and parsed directly as JSON below.
            String response = httpClient.newCall(authRequest).execute().body().string();

            if (response != null) {
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status;
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // Keeps the server's own casing, which may differ from
                            // AppConstants.SUCCESS since the match ignores case.
                            status = jsonObject.getString("status");

                            JSONArray jsonArray = jsonObject.getJSONArray("data");

                            // Stored as the array's JSON string, replacing any earlier value;
                            // commit writes synchronously before the event is posted, so a
                            // subscriber reading the preference on receipt finds the new list.
                            type.putString("VOUCHER_FEES_ARRAY", jsonArray.toString());
                            type.commit();

                            // Success is the only outcome with a non-null value, an empty string;
                            // every failure event has null.
                            EventBus.getDefault().post(new LabelValue(status, ""));
                        } else {
                            if (jsonObject.has("error")) {
                                String error = jsonObject.getString("error");
                                if (error.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                    // The first run has retryCount 1 and may refresh; the rerun
                                    // has 2, so a repeated INVALID_TOKEN reply reaches the ERROR
                                    // branch below.
                                    if (retryCount < 2) {
                                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                            // The recursive run posts its own event; returning
                                            // here keeps this run from posting a second one.
                                            onRun();
                                            return;
                                        } else {
                                            // A failed refresh is reported as INVALID_TOKEN, apart
                                            // from the generic ERROR.
                                            EventBus.getDefault().post(new LabelValue(AppConstants.INVALID_TOKEN, null));
                                        }
                                    } else {
                                        EventBus.getDefault().post(new LabelValue(AppConstants.ERROR, null));
                                    }
                                } else {
                                    EventBus.getDefault().post(new LabelValue(AppConstants.ERROR, null));
                                }
                            } else {
                                EventBus.getDefault().post(new LabelValue(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new LabelValue(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new LabelValue(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new LabelValue(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Network failures end here with ERROR, without printing the exception.
            EventBus.getDefault().post(new LabelValue(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
