/*
 * Fetches the list of specializations and posts it on the default EventBus as a NamedBlockList of
 * Specialty entries. The reply is parsed as received, without the decrypt step the other jobs use.
 * On a success status, each key of its data object becomes a label paired with its string value.
 * An invalid-token reply triggers a token refresh and a second onRun on the same instance, bounded
 * by retryCount. A static counter lets only the newest job do work.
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

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedBlockList;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.model.Specialty;

public class SpecializationsJob extends BaseJob {

    private static final String TAG = "SpecializationsJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    private final String query;
    /**
     * Counts runs of this instance, including the rerun after a refresh. The first pass sees 1 and
     * the rerun sees 2.
     */
    private int retryCount;

    public SpecializationsJob(String query) {
        super();
        instanceId = instanceCounter.incrementAndGet();
        this.query = query;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does any work.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        retryCount++;

        NamedBlockList namedBlockList = null;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS).build();

            SharedPreferences sp = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sp.edit();

            final String URL = AppConstants.BASE_URL
                    + AppConstants.GET_SPECIALIZATIONS;

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sp.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(URL)
                    .build();

            // The raw body is used directly and is not passed through CryptoUtils.
            String responseBody = client.newCall(request).execute()
                    .body().string();

            if (responseBody != null) {
                // Checked as a substring before parsing, so such a body never reaches the JSON
                // parser.
                if (responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    namedBlockList = new NamedBlockList(AppConstants.TEMPORARILY_UNAVAILABLE, null);
                    EventBus.getDefault().post(namedBlockList);
                } else {
                    try {
                        JSONObject jResponse = new JSONObject(responseBody);

                        if (jResponse.has("status")
                                && jResponse.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jResponse.getString("status");
                            // data must be an object mapping labels to strings. For example
                            // {"cardio":"Cardiology"} gives one Specialty labelled "cardio" with
                            // value "Cardiology".
                            final JSONObject data = jResponse.getJSONObject("data");
                            final ArrayList<Specialty> specialties = new ArrayList<>();
                            final Iterator<String> iterator = data.keys();

                            while (iterator.hasNext()) {
                                final String key = iterator.next();

                                try {
                                    // A value that is not a String makes the cast throw
                                    // ClassCastException, which this inner catch does not take.
                                    // The outer catch then posts ERROR for the whole reply.
                                    final String value = (String) data.get(key);

                                    final Specialty specialty = new Specialty();
                                    specialty.setLabel(key);
                                    specialty.setValue(value);
                                    specialties.add(specialty);
                                } catch (JSONException je) {
                                    namedBlockList = new NamedBlockList(AppConstants.ERROR, null);
                                    EventBus.getDefault().post(namedBlockList);
                                }
                            }

                            // An empty data object posts the success status with an empty list.
                            namedBlockList = new NamedBlockList(status, specialties);
                            EventBus.getDefault().post(namedBlockList);
                        } else if (jResponse.has("error")
                                && jResponse.getString("error").equalsIgnoreCase(
                                AppConstants.INVALID_TOKEN)) {
                            // Refresh the token and run again, at most twice.
                            if (retryCount < 2) {
                                // Blocks until the refresh finishes. A null result or a
                                // non-success status posts INVALID_TOKEN without a rerun.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null
                                        && refreshResult.getStatus().equalsIgnoreCase(
                                        AppConstants.SUCCESS)) {
                                    // The nested run raises retryCount to 2, repeats the
                                    // newest-job check and posts its own event. A second invalid
                                    // token then posts ERROR because 2 is not below 2.
                                    onRun();
                                } else {
                                    namedBlockList = new NamedBlockList(
                                            AppConstants.INVALID_TOKEN, null);
                                    EventBus.getDefault().post(namedBlockList);
                                }
                            } else {
                                namedBlockList = new NamedBlockList(AppConstants.ERROR, null);
                                EventBus.getDefault().post(namedBlockList);
                            }
                        } else {
                            namedBlockList = new NamedBlockList(AppConstants.ERROR, null);
                            EventBus.getDefault().post(namedBlockList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        namedBlockList = new NamedBlockList(AppConstants.ERROR, null);
                        EventBus.getDefault().post(namedBlockList);
                    }
                }
            } else {
                namedBlockList = new NamedBlockList(AppConstants.ERROR, null);
                EventBus.getDefault().post(namedBlockList);
            }
        } catch (Exception e) {
            // Network failures and a missing body land here and are reported as ERROR.
            namedBlockList = new NamedBlockList(AppConstants.ERROR, null);
            EventBus.getDefault().post(namedBlockList);
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Exceptions are caught inside onRun, so only throwables that are not Exceptions reach
        // this method.
        return null;
    }
}
