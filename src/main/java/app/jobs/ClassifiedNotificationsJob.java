/*
 * Fetches classified notifications from the server and reports the result only as an AddressEntry
 * event on the default EventBus. onRun sends a GET carrying the saved access token, decrypts the
 * body with CryptoUtils, parses it as JSON and, on a success status, builds one SystemNotice from
 * the "data" object. An invalid-token error triggers one refreshAuthToken call and a rerun of
 * onRun. Other failures post an event holding a status constant and a null notice. A static
 * counter lets only the newest instance do the work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AddressEntry;
import app.events.AuthRefreshCompletedEvent;
import app.model2.SystemNotice;

/**
 * Class to get classified notifications
 **/

public class ClassifiedNotificationsJob extends BaseJob {

    /**
     * TAG is the class's simple name, so log output from this job carries that name.
     */
    private static final String TAG = "ClassifiedNotificationsJob";
    /**
     * Shared by all instances, and each construction increments it, so its value is the id of the
     * newest job of this class.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Set to 1 for the first job created, 2 for the second, and so on; onRun compares it with the
     * counter's current value.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Counts onRun calls on this instance, including the recursive call after a token refresh; it
     * starts at 0 and is never reset.
     */
    private int retryCount;

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance does the work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // An older instance leaves without posting any event, so its listeners hear nothing
            // from it.
            return;
        }
        retryCount++;
        try {
            // A fresh client is built on each run with 60-second timeouts; a timeout throws and is
            // caught by the outer handler.
            okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);
            String url = AppConstants.BASE_URL + AppConstants.GET_CLASSIFIED_NOTIFICATIONS;

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences
                            .getString(AppConstants.ACCESS_TOKEN, "")).get()
                    .url(url).build();
            // The body is decrypted before any check, and a null result is reported as ERROR
            // below. Failures in the call, the body read or the decryption end in the outer catch.
            String response = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());
            if (response != null) {
                // This is tested on the raw text before parsing, so a body that merely contains
                // the marker is reported as TEMPORARILY_UNAVAILABLE, whether or not it is valid
                // JSON.
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("status") && jsonObject.getString("status")
                                .equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");
                            JSONObject dataJson = jsonObject.getJSONObject("data");
                            SystemNotice notification = new SystemNotice().fromJson(dataJson);
                            org.greenrobot.eventbus.EventBus.getDefault().post(new AddressEntry(status, notification));
                        } else if (jsonObject.has("error") && jsonObject.getString("error")
                                .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // On the first pass retryCount is 1, so one refresh is tried and onRun
                            // reruns with retryCount 2. A second rejection fails this test and
                            // posts ERROR, so each instance refreshes at most once.
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus()
                                        .equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The nested call posts its own event, so this pass posts
                                    // nothing more.
                                    onRun();
                                } else {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new AddressEntry(
                                            AppConstants.INVALID_TOKEN,
                                            null));
                                }
                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new AddressEntry(AppConstants.ERROR,
                                        null));
                            }
                        } else {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new AddressEntry(AppConstants.ERROR,
                                    null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        org.greenrobot.eventbus.EventBus.getDefault().post(new AddressEntry(AppConstants.ERROR, null));
                    }
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new AddressEntry(
                            AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new AddressEntry(AppConstants.ERROR,
                        null));
            }
        } catch (Exception e) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new AddressEntry(AppConstants.ERROR, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
            int maxRunCount) {
        // onRun catches every Exception and posts an event itself, so only throwables that are not
        // Exceptions can reach this hook.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

}
