/*
 * Loads the leaderboard with an authorized GET and, on success, posts a JsonEntry on the default
 * EventBus holding the reply's data object. On success onRun walks every key of that object and
 * runs each key's thisWeek and lastWeek arrays through CryptoUtils.parseLeaderboard, collecting
 * the results in two local lists; the event carries the data object as received. Unlike the
 * sibling jobs, an unrecognised reply or any exception posts a JsonEntry whose status is null
 * rather than ERROR. Token refresh, the one-refresh limit via retryCount and the
 * newest-instance-only counter check follow the same pattern as the other jobs.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonEntry;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LeaderboardJob extends BaseJob {
    /**
     * Set from the static counter at construction; the check in onRun lets only the holder of the
     * current counter value proceed.
     */
    private final int requestId = requestCounter.incrementAndGet();
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private int retryCount;
    private static final String TAG = "LeaderboardJob";

    public LeaderboardJob() {
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        //skip if a newer request has been queued
        if (requestCounter.get() != 0 && requestId != requestCounter.get()) {
            return;
        }

        // Rises to 2 on the rerun after a successful refresh, so a second invalid-token reply
        // posts ERROR.
        retryCount++;

        try {
            OkHttpClient httpClient = new OkHttpClient.Builder().

                    connectTimeout(60, TimeUnit.SECONDS).
                    readTimeout(60, TimeUnit.SECONDS).
                    writeTimeout(60, TimeUnit.SECONDS).build();
            final String BASE_URL = AppConstants.BASE_URL +
                    AppConstants.GET_LEADERBOARD_API;

            SharedPreferences sp = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sp.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(BASE_URL)
                    .build();

            Response response = httpClient.newCall(httpRequest).execute();

            // The reply is parsed without the decrypt step that some other jobs apply.
            String bodyString = response.body().string();

            if (!bodyString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject jsonObject = new JSONObject(bodyString);

                //check status
                if (jsonObject.has("status") &&
                        jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                    String statusCode = jsonObject.getString("status");

                    JSONObject object = jsonObject.getJSONObject("data");

                    List thisWeek = new ArrayList<>();
                    List lastWeek = new ArrayList<>();

                    // names() is null for an empty object, so an empty "data" skips the loop and
                    // posts an empty success.
                    for (int i = 0; object.names() != null && i < object.names().length(); i++) {
                        // Each key must map to a JSON object; any other value throws, and the
                        // catch posts JsonEntry(null, null), discarding the whole reply.
                        JSONObject eachObject = object.getJSONObject(object.names().getString(i));

                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // only a present, non-null thisWeek value is parsed; a non-array value
                        // throws into the catch.
                        if (!eachObject.isNull("thisWeek") &&
                                eachObject.has("thisWeek")) {

                            JSONArray thisWkArray = eachObject.has("thisWeek") ?
                                    eachObject.getJSONArray("thisWeek") : null;


                            // The key name is passed along with the array and 0; for a data object
                            // with keys a and b, each having both weeks, each list ends up with
                            // two results.
                            thisWeek.add(CryptoUtils.parseLeaderboard(object.names().getString(i),
                                    thisWkArray, 0));

                        }
                        if (!eachObject.isNull("lastWeek") &&
                                eachObject.has("lastWeek")) {


                            JSONArray lastWkArray = eachObject.has("lastWeek") ?
                                    eachObject.getJSONArray("lastWeek") : null;

                            lastWeek.add(CryptoUtils.parseLeaderboard(object.names().getString(i),
                                    lastWkArray, 0));
                        }

                    }

                    EventBus.getDefault().post(new JsonEntry(statusCode, object));

                    return;

                } else if (jsonObject.has("error") &&
                        jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                    if (retryCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null &&
                                refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            onRun();
                        } else {
                            EventBus.getDefault().post(new JsonEntry(AppConstants.INVALID_TOKEN, null));

                        }
                    } else {
                        EventBus.getDefault().post(new JsonEntry(AppConstants.ERROR, null));

                    }


                    return;

                } else {
                    // A reply with neither a success status nor an invalid-token error reaches
                    // listeners with a null status, so handlers must test for null as well as for
                    // ERROR.
                    EventBus.getDefault().post(new JsonEntry(null, null));

                }
                return;

            }
            EventBus.getDefault().post(new JsonEntry(AppConstants.TEMPORARILY_UNAVAILABLE, null));

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new JsonEntry(null, null));

        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {


    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
