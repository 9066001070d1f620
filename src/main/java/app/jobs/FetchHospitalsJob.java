/*
 * Loads a list of hospitals with an authenticated GET and posts it on the default EventBus as an
 * OptionListRecord whose entries are UserDetails objects. The reply's "data" object is read as
 * name/value pairs, and each pair becomes one entry with the key in the first-name field and the
 * value in the last-name field. The body is parsed as plain JSON without decryption. A static
 * serial counter lets only the newest instance run. An attempt counter limits the invalid-token
 * path to one token refresh followed by a recursive rerun, and other failures are posted as ERROR
 * rather than thrown.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import app.events.OptionListRecord;
import app.model.UserDetails;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FetchHospitalsJob extends BaseJob {

    private static final String TAG = "FetchHospitalsJob";

    /**
     * Shared by all instances; each constructor bumps it, so it holds the newest job's serial.
     */
    private static final AtomicInteger serialCounter = new AtomicInteger(0);

    /**
     * Compared with the counter in onRun; an older job (say serial 3 when the counter reads 5)
     * returns without a request or an event.
     */
    private final int jobSerial;
    private final String requestKey;
    /**
     * Counts runs that got past the serial check, including the recursive rerun after a refresh.
     */
    private int attemptCount;

    public FetchHospitalsJob(String requestKey) {
        super();
        this.jobSerial = serialCounter.incrementAndGet();
        this.requestKey = requestKey;
    }

    @Override
    public void onAdded() { }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type runs.
        if (serialCounter.get() != 0 && jobSerial != serialCounter.get()) return;
        // Counted before the request so the rerun below sees 2 and stops after a second
        // invalid-token reply.
        attemptCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor sprf = prefs.edit();

            // Fixed endpoint with no query parameters.
            String url = AppConstants.BASE_URL + AppConstants.GET_HOSPITALS;

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            // Blocks until the reply arrives or a 60-second timeout throws; the outer catch turns
            // any such exception into ERROR.
            String data = client.newCall(request).execute().body().string();

            if (data == null) {
                EventBus.getDefault().post(new OptionListRecord(AppConstants.ERROR, null));
            }
            else {
                // Checked on the raw text before parsing, so the marker is detected even when the
                // reply is not JSON.
                if (data.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new OptionListRecord(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
                else {
                    try {
                        JSONObject jsonObjectData = new JSONObject(data);
                        if (jsonObjectData.has("status") && jsonObjectData.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            // The server's casing of the status is forwarded, since the test above
                            // ignores case.
                            String status = jsonObjectData.getString("status");
                            JSONObject jsonDataObject = jsonObjectData.getJSONObject("data");

                            final ArrayList<UserDetails> adminEntries = new ArrayList<>();
                            // Each key/value pair becomes one entry: {"4":"General Hospital"}
                            // gives an entry with first name "4" and last name "General Hospital".
                            // An empty "data" object posts a success event with an empty list.
                            for (Iterator<String> iter = jsonDataObject.keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                try {
                                    // A non-string value makes this cast throw ClassCastException,
                                    // which the inner catch does not handle. The exception
                                    // therefore reaches the outer catch, and the whole request is
                                    // reported as ERROR.
                                    String value = (String) jsonDataObject.get(key);
                                    UserDetails adminEntry = new UserDetails();
                                    adminEntry.setFirstName(key);
                                    adminEntry.setLastName(value);
                                    adminEntries.add(adminEntry);
                                } catch (JSONException e) {
                                    // A JSONException here posts ERROR for that key but the loop
                                    // goes on, so subscribers can receive an ERROR event followed
                                    // by the success list.
                                    EventBus.getDefault().post(new OptionListRecord(AppConstants.ERROR, null));
                                }
                            }
                            EventBus.getDefault().post(new OptionListRecord(status, adminEntries));
                        }
                        else if (jsonObjectData.has("error") && jsonObjectData.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // Refresh the token and retry once.
                            if (attemptCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // Reruns the whole method; the rerun repeats the newest-job
                                    // check and does nothing if a newer job was created in
                                    // between.
                                    onRun();
                                }
                                else {
                                    EventBus.getDefault().post(new OptionListRecord(AppConstants.INVALID_TOKEN, null));
                                }
                            }
                            else {
                                // Reached on the second attempt, that is, when the refreshed token
                                // was also rejected.
                                EventBus.getDefault().post(new OptionListRecord(AppConstants.ERROR, null));
                            }
                        }
                        else {
                            EventBus.getDefault().post(new OptionListRecord(AppConstants.ERROR, null));
                        }
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                        // Covers unparsable text, a missing or non-object "data" field, and other
                        // failures while building the list.
                        EventBus.getDefault().post(new OptionListRecord(AppConstants.ERROR, null));
                    }
                }
            }
        } catch (Exception ex) {
            EventBus.getDefault().post(new OptionListRecord(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Consulted only when onRun throws, which its own catch blocks limit to throwables that
        // are not Exceptions.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }
}
