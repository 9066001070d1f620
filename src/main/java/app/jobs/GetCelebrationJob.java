/*
 * Fetches two figures from the server, the number of friends who joined and the points earned
 * through them, and posts a CelebrationLoadedEvent on the default EventBus. Unlike the requests
 * built with CryptoUtils, this GET sends no body and its reply is parsed as plain JSON. An
 * INVALID_TOKEN error calls the inherited refreshAuthToken and, if that succeeds, runs onRun again
 * on the same instance; attemptCount allows just one refresh. Other outcomes post ERROR,
 * INVALID_TOKEN, TEMPORARILY_UNAVAILABLE or a null status with zero figures.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.CelebrationLoadedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GetCelebrationJob extends BaseJob {

    private static final String TAG = "GetCelebrationJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Counts onRun calls on this instance, including the recursive call after a token refresh; it
     * gates the refresh below.
     */
    private int attemptCount;
    /**
     * Sent as the query value true or false.
     */
    private final boolean isFromPush;

    public GetCelebrationJob(boolean isFromPush) {
        this.isFromPush = isFromPush;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(final int cancelReason, final Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        attemptCount += 1;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS).build();


            String isFrom = "false";
            if (isFromPush) {
                isFrom = "true";
            }

            String url = AppConstants.BASE_URL + AppConstants.GET_CELEBRATION + "?is_from_push=" + isFrom;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);

            // Blocks until the reply arrives or a 60-second timeout fires; the access token is
            // re-read from preferences on each run.
            String result = client.newCall(new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build()
            ).execute().body().string();


            // A null body string posts TEMPORARILY_UNAVAILABLE, while a reply that merely contains
            // that text posts ERROR.
            if (result != null) {
                if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new CelebrationLoadedEvent(AppConstants.ERROR, 0, 0));
                } else {

                    // The inner try catches parse and missing-field errors, which post a null
                    // status instead of reaching the outer handler.
                    try {
                        JSONObject jObj = new JSONObject(result);
                        if (jObj.has("status") && jObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jObj.getString("status");
                            JSONObject data = jObj.getJSONObject("data");
                            // getInt and getDouble throw when a field is absent, which ends in the
                            // inner catch with a null status.
                            int numberOfFriendsJoined = data.getInt("numberOfFriendsJoined");
                            double numberOfPointsEarnedBecauseOfFriends = data.getDouble("numberOfPointsEarnedBecauseOfFriends");

                            EventBus.getDefault().post(new CelebrationLoadedEvent(status, numberOfFriendsJoined, numberOfPointsEarnedBecauseOfFriends));
                        } else if (jObj.has("error") && jObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Refresh the token and retry once
                            if (attemptCount < 2) {
                                // The first run has attemptCount 1, so it refreshes and calls
                                // onRun again, which raises it to 2; an INVALID_TOKEN on that
                                // second pass falls to ERROR.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                String resultStatus = refreshResult != null ? refreshResult.getStatus() : null;
                                if (resultStatus != null) {
                                    if (resultStatus.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The recursive call reuses this instance, so the
                                        // newest-instance check runs again and the nested call
                                        // posts the event for this request.
                                        onRun();
                                    }
                                    else {
                                        // A refresh that reports any status other than SUCCESS, or
                                        // no result at all, posts INVALID_TOKEN with zero figures.
                                        EventBus.getDefault().post(new CelebrationLoadedEvent(AppConstants.INVALID_TOKEN,
                                                0, 0));
                                    }
                                }
                                else {
                                    EventBus.getDefault().post(new CelebrationLoadedEvent(AppConstants.INVALID_TOKEN,
                                            0, 0));
                                }
                            }
                            else {
                                // Reached when INVALID_TOKEN comes back after the one refresh has
                                // already been used.
                                EventBus.getDefault().post(new CelebrationLoadedEvent(AppConstants.ERROR,
                                        0, 0));
                            }
                        } else {
                            EventBus.getDefault().post(new CelebrationLoadedEvent(AppConstants.ERROR,
                                    0, 0));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new CelebrationLoadedEvent(null, 0, 0));
                    }
                }
            } else {
                EventBus.getDefault().post(new CelebrationLoadedEvent(AppConstants.TEMPORARILY_UNAVAILABLE, 0, 0));
            }

        } catch (Exception e) {
            // Outer failures such as a timeout or an unreadable body post a null status without
            // printing a stack trace.
            EventBus.getDefault().post(new CelebrationLoadedEvent(null, 0, 0));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable throwable, final int runCount, final int maxRunCount) {
        // Returns null for every throwable; onRun reports each Exception as an event instead of
        // throwing it.
        return null;
    }
}
