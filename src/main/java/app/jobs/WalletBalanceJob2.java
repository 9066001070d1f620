/*
 * Fetches the wallet balance, saves the "paymasterPoints" value to shared preferences and
 * announces the outcome as a sticky CouponEntry event on the default EventBus. Because the event
 * is posted sticky, EventBus keeps the latest one for subscribers that register later. Only the
 * fourth CouponEntry argument carries a balance. The success path fills the other arguments with
 * "0", and failure paths use "0" or null. An invalid-token error triggers one refreshAuthToken
 * call and a rerun of onRun, and only the newest instance does the work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.CouponEntry;

/**
 * Class to fetch wallet balance
 **/

public class WalletBalanceJob2 extends BaseJob {

    private static final String TAG = "WalletBalanceJob2";
    /**
     * Each construction increments it; onRun lets only the job whose id equals its current value
     * proceed.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Counts runs of this instance, including the rerun after a refresh.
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
            // Timeouts here are 10 seconds to connect and write and 15 to read; expiry throws into
            // the catch below.
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            String url = AppConstants.BASE_URL + AppConstants.WALLET_BALANCE_API;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants
                    .PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            okhttp3.Request httpRequest = new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences
                            .getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url).build();
            // The body is used without decryption, and any failure in the call or the read posts
            // an all-null event from the catch.
            String result = client.newCall(httpRequest).execute().body().string();
            if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject object = new JSONObject(result);
                if (object.has("status")) {
                    String status = object.getString("status");
                    // "data" is read before the status is checked, so a reply with a status but no
                    // data object throws and ends in the catch with an all-null event.
                    JSONObject dataObj = object.getJSONObject("data");
                    String lcBalance;
                    // A missing key falls back to "0".
                    if (dataObj.has("paymasterPoints") && dataObj.getString("paymasterPoints") !=
                            null) {
                        lcBalance = dataObj.getString("paymasterPoints");
                    } else {
                        lcBalance = "0";
                    }
                    // The balance passes through Double, so "100" is stored as "100.0" and the
                    // fallback "0" as "0.0", while the event below carries the unparsed text. A
                    // non-numeric value throws and posts an all-null event.
                    editor.putString("paymaster_points_balance", "" + Double
                            .parseDouble(lcBalance));
                    // The balance is saved even when the status is not a success.
                    editor.commit();
                    if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        org.greenrobot.eventbus.EventBus.getDefault().postSticky(new CouponEntry(status, "0",
                                "0",
                                lcBalance, "0"));
                    } else {
                        org.greenrobot.eventbus.EventBus.getDefault().postSticky(new CouponEntry(AppConstants.ERROR, "0",
                                "0",
                                "0", "0"));
                    }
                } else if (object.has("error") && object.getString("error")
                        .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // The first pass has retryCount 1, which allows one refresh and rerun. The
                    // rerun sees 2, so a second rejection posts ERROR.
                    if (retryCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus()
                                .equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // The rerun posts its own sticky event.
                            onRun();
                        } else {
                            org.greenrobot.eventbus.EventBus.getDefault().postSticky(new CouponEntry(AppConstants
                                    .INVALID_TOKEN, null, null, null, null));
                        }
                    } else {
                        org.greenrobot.eventbus.EventBus.getDefault().postSticky(new CouponEntry(AppConstants
                                .ERROR, null, null, null, null));
                    }
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().postSticky(new CouponEntry(null, null, null, null, null));
                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().postSticky(new CouponEntry(AppConstants
                        .TEMPORARILY_UNAVAILABLE, null, null, null, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(new CouponEntry(null, null, null, null, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
            int maxRunCount) {
        // onRun catches every Exception, so only throwables that are not Exceptions reach this
        // hook.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

}
