/*
 * Fetches the user's foreign payment cards, decrypts the reply, caches the parsed cards in shared
 * preferences as a Gson JSON string and posts a JsonMessage on the default EventBus. Each run
 * first clears the cached cards, then stores the new list on success, so the preference reflects
 * only the latest reply. Only the newest instance, by a static id counter, does any work. The
 * error handling differs from the other fetch jobs: the invalid-token refresh path runs only when
 * the reply has no status key at all.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonMessage;
import app.model.PaymentCard;
import com.birbit.android.jobqueue.RetryConstraint;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GetUserForeignCardsJob extends BaseJob {

    /**
     * Reassigned on every run, including the re-run after a refresh, so each run uses freshly
     * fetched preferences.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Counts onRun calls on this instance, which caps token refreshes at one.
     */
    private int retryCount;
    private final int instanceId;
    /**
     * Shared by every instance; it holds the newest id, which decides which job runs.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private static final String TAG = GetUserForeignCardsJob.class.getSimpleName();

    public GetUserForeignCardsJob() {
        instanceId = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does its work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // A superseded job returns without touching the cache or posting an event.
            return;
        }

        // 1 on the first real run, 2 on the re-run after a refresh.
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS).build();

            String url = AppConstants.BASE_URL + AppConstants.GET_USER_FOREIGN_CARDS;

            preferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();

            Log.d(TAG, "GET_USER_FOREIGN_CARDS url: "+url);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get().url(url).build();

            // Decrypts the body in the same expression as the blocking call; a network failure
            // throws into the outer catch.
            String result = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            // The response holds card details, so only its arrival is logged
            Log.d(TAG, "GET_USER_FOREIGN_CARDS result received");

            if (result != null) {
                // Checks for the unavailable marker before parsing, so a non-JSON notice is still
                // recognised.
                if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject allData = new JSONObject(result);

                        // The cached cards are removed and committed before the status is
                        // inspected, so any reply that parses as JSON clears them, even an error
                        // or invalid-token reply.
                        preferencesEditor.remove(AppConstants.USER_FOREIGN_CARD_DETAILS);
                        preferencesEditor.commit();

                        // A reply with a status key never reaches the invalid-token branch: a
                        // non-success status posts ERROR directly, and a refresh is tried only
                        // when status is absent.
                        if (allData.has("status")) {
                            String status = allData.getString("status");
                            if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                JSONObject data = allData.getJSONObject("data");

                                // CryptoUtils.parsePaymentCards turns the data object into the
                                // card list; the list is cached, while the event carries the raw
                                // data object.
                                List<PaymentCard> cards = CryptoUtils.parsePaymentCards(data);

                                // A non-empty list is stored as one JSON string; an empty list
                                // leaves the key absent rather than storing an empty array.
                                if (cards.size() > 0) {
                                    String listString = new Gson().toJson(cards);
                                    preferencesEditor.putString(AppConstants.USER_FOREIGN_CARD_DETAILS, listString);
                                } else
                                    preferencesEditor.remove(AppConstants.USER_FOREIGN_CARD_DETAILS);

                                // commit writes synchronously before the event is posted, so a
                                // subscriber that reads the preference on SUCCESS sees the new
                                // value.
                                preferencesEditor.commit();
                                EventBus.getDefault().post(new JsonMessage(data, AppConstants.SUCCESS));
                            } else
                                EventBus.getDefault().post(new JsonMessage(null, AppConstants.ERROR));
                        } else {
                            if(allData.has("error") &&
                                    allData.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // Trace: the first run has retryCount 1 and may refresh and
                                // recurse; the re-run has 2, so a second invalid token posts
                                // ERROR.
                                if(retryCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if(refreshResult == null ||
                                            !refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // A failed or null refresh is reported as INVALID_TOKEN
                                        // with no data.
                                        EventBus.getDefault().post(
                                                new JsonMessage(null, AppConstants.INVALID_TOKEN));
                                    } else
                                        onRun();
                                } else
                                    EventBus.getDefault().post(
                                            new JsonMessage(null, AppConstants.ERROR));
                            } else
                                EventBus.getDefault().post(
                                        new JsonMessage(null, AppConstants.ERROR));
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        // Parse or storage failures post a JsonMessage with a null status, unlike
                        // the ERROR status used for server-side failures.
                        EventBus.getDefault().post(new JsonMessage(null, null));
                    }
                } else
                    EventBus.getDefault().post(new JsonMessage(null, AppConstants.TEMPORARILY_UNAVAILABLE));
            } else
                EventBus.getDefault().post(new JsonMessage(null, AppConstants.ERROR));

        } catch (Exception e) {
            // Failures in the request, the network call or decryption also post a null status.
            EventBus.getDefault().post(new JsonMessage(null, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun handles every Exception in its body by posting an event.
        return null;
    }
}
