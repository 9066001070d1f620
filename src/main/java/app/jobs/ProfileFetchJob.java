/*
 * Fetches the user's profile, saves its personalized codes and links in shared preferences and
 * posts the data object as a PayloadName with a status. The GET request carries the device id from
 * CryptoUtils as a query parameter and the stored access token, and the reply is decrypted before
 * parsing. Preference writes are committed before the event is posted. An invalid token leads to
 * one refresh and a rerun. Parse and network failures post a null status, other failures post
 * ERROR, and only the newest constructed instance runs.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.PayloadName;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.*;

public class ProfileFetchJob extends BaseJob {

    private final static AtomicInteger runCounter = new AtomicInteger(0);

    /**
     * Checked in onRun against the shared counter; any older instance still queued returns without
     * posting.
     */
    private final int jobSequence = runCounter.incrementAndGet();

    private static final String TAG = "ProfileFetchJob";

    /**
     * Bumped on every call to onRun, including the rerun after a refresh, which limits refreshing
     * to once per instance.
     */
    private int attempts;

    private SharedPreferences sharedPref;
    /**
     * Reassigned at the start of each run, so the rerun after a refresh works with a fresh editor.
     */
    private SharedPreferences.Editor sharedPrefEditor;

    @Override
    public void onAdded() {
        // do nothing
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job runs.
        if (runCounter.get() != 0 && jobSequence != runCounter.get()) {
            return;
        }

        attempts++;

        try {
            OkHttpClient http;
            String result;

            http = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            sharedPref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            sharedPrefEditor = sharedPref.edit();

            // The device id is looked up on each run and sent as the device_uuid query parameter.
            String URL = BASE_URL + PROFILE_API + "?device_uuid=" + CryptoUtils.getDeviceId(getApplicationContext());
            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(URL)
                    .build();

            String encResult = http.newCall(request).execute().body().string();
            result = CryptoUtils.decrypt(encResult);

            if (result != null) {
                if (!result.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        if (jsonObject.has("status")) {

                            String status = jsonObject.getString("status");

                            if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                                JSONObject payload = jsonObject.getJSONObject("data");

                                try {
                                    // Each value is copied only when its key exists and is not
                                    // JSON null, so a field the server omits or nulls keeps the
                                    // value saved earlier instead of being cleared.
                                    if (payload.has("personalizedCode") && !payload.isNull("personalizedCode")) {
                                        sharedPrefEditor.putString("personalizedCode", payload.getString("personalizedCode"));
                                    }

                                    if (payload.has("personalizedInviteLink") && !payload.isNull("personalizedInviteLink")) {
                                        sharedPrefEditor.putString("personalizedInviteLink", payload.getString("personalizedInviteLink"));
                                    }

                                    if (payload.has("personalizedPaymentLink") && !payload.isNull("personalizedPaymentLink")) {
                                        sharedPrefEditor.putString("personalizedPaymentLink", payload.getString("personalizedPaymentLink"));
                                    }

                                    if (payload.has("personalizedSM2SLPaymentLink") && !payload.isNull("personalizedSM2SLPaymentLink")) {
                                        sharedPrefEditor.putString("personalizedSM2SLPaymentLink", payload.getString("personalizedSM2SLPaymentLink"));
                                    }
                                } catch (Exception e) {
                                    // ignore
                                }

                                // The inner catch above swallows copy failures, so whatever was
                                // put before a failure is still committed here and SUCCESS is
                                // still posted. commit is synchronous, so listeners see the saved
                                // values.
                                sharedPrefEditor.commit();

                                // The whole data object is passed on, including fields that were
                                // not saved above.
                                EventBus.getDefault().post(new PayloadName(payload, SUCCESS));
                            } else {
                                EventBus.getDefault().post(new PayloadName(null, ERROR));
                            }
                        } else if (jsonObject.has("error")) {

                            String error = jsonObject.getString("error");

                            if (error.equalsIgnoreCase(INVALID_TOKEN)) {
                                if (attempts < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                        // The rerun posts its own event; if a newer instance
                                        // exists by then, it returns and nothing is posted.
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new PayloadName(null, INVALID_TOKEN));
                                    }
                                } else {
                                    EventBus.getDefault().post(new PayloadName(null, ERROR));
                                }
                            } else {
                                EventBus.getDefault().post(new PayloadName(null, ERROR));
                            }
                        } else {
                            EventBus.getDefault().post(new PayloadName(null, ERROR));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A null status, rather than ERROR, marks a reply that decrypted but could
                        // not be read as the expected JSON.
                        EventBus.getDefault().post(new PayloadName(null, null));
                    }
                } else {
                    EventBus.getDefault().post(new PayloadName(null, TEMPORARILY_UNAVAILABLE));
                }
            } else {
                EventBus.getDefault().post(new PayloadName(null, ERROR));
            }
        } catch (Exception e) {
            // Network failures and a missing body also post a null status, so listeners see them
            // the same way as parse errors.
            EventBus.getDefault().post(new PayloadName(null, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // do nothing
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception, so this hook only ever sees throwables that are not
        // Exceptions.
        return null;
    }
}
