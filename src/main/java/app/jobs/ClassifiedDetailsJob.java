/*
 * Loads one classified record by its numeric ID with an authorized GET, decrypts the reply with
 * CryptoUtils, and posts a ScheduleRecord of status, parsed Classified and message text on the
 * default EventBus. Each path posts one event unless a newer job of this kind has superseded this
 * one. An INVALID_TOKEN error leads to one token refresh and a nested rerun of onRun(), limited by
 * the attempts counter.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.model2.Classified;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ScheduleRecord;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ClassifiedDetailsJob extends BaseJob {
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final int ticket = sequence.incrementAndGet();
    private static final String TAG = "ClassifiedDetailsJob";
    /**
     * Sent as the id query parameter, so for id 42 the URL ends in ?id=42.
     */
    private final int id;
    /**
     * Counts runs of this instance, including the rerun after a refresh, so only the first run may
     * refresh the token.
     */
    private int attempts;

    public ClassifiedDetailsJob(int id) {
        this.id = id;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does the work
        if (sequence.get() != 0 && ticket != sequence.get()) return;

        attempts += 1;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String url = AppConstants.BASE_URL + AppConstants.GET_CLASSIFIED_DETAILS_WITH_UNIQUE_ID + "?id=" + id;
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            // A GET carries no body; only the reply is encrypted in this exchange.
            String encryptedResult = client.newCall(request).execute().body().string();
            String result = CryptoUtils.decrypt(encryptedResult);
            // A reply that cannot be decrypted is reported as ERROR, and the early returns skip
            // the parsing below.
            if (result == null) {
                EventBus.getDefault().post(new ScheduleRecord(AppConstants.ERROR, null, ""));
                return;
            }

            if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ScheduleRecord(AppConstants.TEMPORARILY_UNAVAILABLE, null, ""));
                return;
            }

            try {
                JSONObject object = new JSONObject(result);
                if (object.has("status") && object.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // The status is passed on exactly as the server wrote it, which may differ in
                    // letter case from AppConstants.SUCCESS because the check above ignores case.
                    String status = object.getString("status");
                    JSONObject data = object.getJSONObject("data");
                    Classified classified = new Classified().fromJson(data);
                    EventBus.getDefault().post(new ScheduleRecord(status, classified, ""));
                } else {
                    if (object.has("error")) {
                        String error = object.getString("error");
                        if (error.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            if (attempts < 2) {
                                // Refresh the token and run again
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun reads the new access token from preferences and
                                    // posts its own record; attempts is then 2, so a repeated
                                    // INVALID_TOKEN posts ERROR.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new ScheduleRecord(AppConstants.INVALID_TOKEN, null, ""));
                                }
                            } else {
                                EventBus.getDefault().post(new ScheduleRecord(AppConstants.ERROR, null, ""));
                            }
                        } else {
                            EventBus.getDefault().post(new ScheduleRecord(AppConstants.ERROR, null, ""));
                        }
                    } else {
                        // With no error field, a non-null data value is passed as the message text
                        // (its JSON text if it is an object); a missing or JSON null data gives an
                        // empty message.
                        if (object.has("data") && !object.isNull("data")) {
                            EventBus.getDefault().post(new ScheduleRecord(AppConstants.ERROR, null, object.getString("data")));
                        } else {
                            EventBus.getDefault().post(new ScheduleRecord(AppConstants.ERROR, null, ""));
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // Parse failures, including a failing Classified.fromJson, are reported as ERROR
                // with no record.
                EventBus.getDefault().post(new ScheduleRecord(AppConstants.ERROR, null, ""));
            }
        } catch (Exception e) {
            // Network and timeout failures also yield ERROR.
            EventBus.getDefault().post(new ScheduleRecord(AppConstants.ERROR, null, ""));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
