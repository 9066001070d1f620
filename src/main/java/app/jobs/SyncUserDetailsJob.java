/*
 * Downloads the user details from the GET_JP_USER_DETAILS endpoint, decrypts the reply and, on
 * SUCCESS, stores four string fields from its data object in shared preferences before posting a
 * PayloadLabel event that carries the data object. Other outcomes post PayloadLabel with a null
 * payload and a label of ERROR, INVALID_TOKEN, TEMPORARILY_UNAVAILABLE or null. The preferences
 * and editor fields are reassigned on each entry to onRun, including the nested rerun after a
 * token refresh, and as in the sibling jobs only the latest constructed instance sends.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.PayloadLabel;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.INVALID_TOKEN;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class SyncUserDetailsJob extends BaseJob {
    private final int jobRunId;
    private int retryCount;
    /**
     * Assigned in onRun on every entry, not in the constructor; the nested rerun after a refresh
     * replaces both this field and prefsEditor.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private static final String TAG = "SyncUserDetailsJob";
    private static final AtomicInteger runCounter = new AtomicInteger(0);

    public SyncUserDetailsJob() {
        super();
        // Takes the next value of the counter shared by all instances; older instances then hold a
        // different value and return at the start of onRun.
        jobRunId = runCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Run only the latest job, ignore previous pending jobs
        if (runCounter.get() != 0 && jobRunId != runCounter.get()) return;
        retryCount++;

        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS).build();

            String mUrl = AppConstants.BASE_URL + AppConstants.GET_JP_USER_DETAILS;
            prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            // The token is read when the request is built, so the nested rerun sends the token
            // stored after the refresh; a missing one sends an empty header value.
            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .get().url(mUrl).build();

            // The body is decrypted before any check. A null result from decrypt falls to the
            // branch that posts ERROR.
            String resString = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            // check whether response not null
            if (resString != null) {
                //check if response is temporarily unavailable
                if (!resString.contains(TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject jsonObj = new JSONObject(resString);
                        if (jsonObj.has("status")) {
                            String status = jsonObj.getString("status");

                            // A status other than SUCCESS, compared ignoring case, posts
                            // PayloadLabel(null, ERROR) and leaves the stored user fields
                            // unchanged.
                            if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                                // get user data
                                JSONObject data = jsonObj.getJSONObject("data");
                                // extract user data
                                // jpUserEmail
                                if (data.has("jpUserEmail") && !data.isNull("jpUserEmail")) {
                                    // Each of the four keys is written whether or not the reply
                                    // has it: a missing or JSON null field stores an empty string
                                    // and overwrites the earlier value, so a reply without
                                    // jpUserNic clears the stored jpUserNic.
                                    prefsEditor.putString("jpUserEmail", data.getString("jpUserEmail"));
                                } else {
                                    prefsEditor.putString("jpUserEmail", "");
                                }
                                // jpUserNic
                                if (data.has("jpUserNic") && !data.isNull("jpUserNic")) {
                                    prefsEditor.putString("jpUserNic", data.getString("jpUserNic"));
                                } else {
                                    prefsEditor.putString("jpUserNic", "");
                                }
                                // jpFirstName
                                if (data.has("jpFirstName") && !data.isNull("jpFirstName")) {
                                    prefsEditor.putString("jpFirstName", data.getString("jpFirstName"));
                                } else {
                                    prefsEditor.putString("jpFirstName", "");
                                }
                                // jpLastName
                                if (data.has("jpLastName") && !data.isNull("jpLastName")) {
                                    prefsEditor.putString("jpLastName", data.getString("jpLastName"));
                                } else {
                                    prefsEditor.putString("jpLastName", "");
                                }
                                // commit writes synchronously before the event below, so a
                                // subscriber that reads preferences when the event arrives sees
                                // the new values. Any exception before this line leaves stored
                                // values as they were, since the puts apply only on commit.
                                prefsEditor.commit();

                                // Subscribers receive the data object itself, with every field the
                                // server sent, not only the four stored ones.
                                EventBus.getDefault().post(new PayloadLabel(data, SUCCESS));
                            } else {
                                EventBus.getDefault().post(new PayloadLabel(null, ERROR));
                            }

                        } else if (jsonObj.has("error") && jsonObj.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                            // Single-refresh limit: retryCount is 1 on the first run and 2 in the
                            // nested run, where a second invalid-token reply posts ERROR.
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                    // The nested run rechecks the run counter, reassigns prefs and
                                    // prefsEditor and posts its own event; if a newer job exists
                                    // it returns without posting.
                                    onRun(); // rerun and get data with the new token
                                } else {
                                    EventBus.getDefault().post(new PayloadLabel(null, INVALID_TOKEN));
                                }
                            } else {
                                EventBus.getDefault().post(new PayloadLabel(null, ERROR));
                            }
                        } else {
                            // Replies with neither a status nor an invalid-token error, such as
                            // another error value, are reported as ERROR.
                            EventBus.getDefault().post(new PayloadLabel(null, ERROR));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure, such as a body that is not JSON or a success whose data
                        // is not an object, posts a null label, which differs from the ERROR label
                        // used above.
                        EventBus.getDefault().post(new PayloadLabel(null, null));
                    }

                } else {
                    EventBus.getDefault().post(new PayloadLabel(null, TEMPORARILY_UNAVAILABLE));
                }
            } else {
                EventBus.getDefault().post(new PayloadLabel(null, ERROR));
            }
        } catch (Exception e) {
            // Network failures and a missing body post the same null label as a parse failure,
            // without printing a stack trace.
            EventBus.getDefault().post(new PayloadLabel(null, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
