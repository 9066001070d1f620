/*
 * Loads the paid leaderboard with the stored access token, decrypts the reply and turns each entry
 * of its data array into a RecipientProfile. The resulting list, or an error status, is delivered
 * to EventBus subscribers as a NamedLevelList. An invalid-token reply triggers one call to
 * refreshAuthToken() and a re-entry of onRun() on the same instance. A busy server is reported
 * with its own status rather than ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedLevelList;
import app.model.RecipientProfile;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Fetches the leaderboard and posts the outcome as a NamedLevelList; every path ends in exactly
 * one post unless a token refresh re-enters onRun().
 */
public class LeaderboardJob2 extends BaseJob {


    private static final String TAG = "LeaderboardJob2";
    /**
     * Static counter shared by all LeaderboardJob2 instances; once a newer job exists, one built
     * earlier can never pass the check in onRun().
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = LeaderboardJob2.instanceCounter.incrementAndGet();
    private final int ownerId;
    private int attemptCount;

    public LeaderboardJob2(int ownerId) {
        super();
        this.ownerId = ownerId;
    }


    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind runs
        if (LeaderboardJob2.instanceCounter.get() != 0 && sequence != LeaderboardJob2.instanceCounter.get()) return;
        // Counts runs of onRun() on this instance, including the re-entry after a token refresh; the
        // refresh is tried only while this is below 2.
        this.attemptCount ++;

        try {

            // Connect, write and read timeouts are 60 seconds each.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();
            SharedPreferences preferences = this.getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            final String url = AppConstants.BASE_URL + AppConstants.GET_GET_PAID_LEADERBOARD;
            // A bodyless GET; when no token is stored, the Authorization value is an empty string.
            Request getRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();

            String response = httpClient.newCall(getRequest).execute().body().string();

            // Decryption comes before the busy-server and JSON checks, and a null result posts
            // ERROR.
            response = CryptoUtils.decrypt(response);

            if (response != null) {

                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject jsonObject = new JSONObject(response);

                        final List<RecipientProfile> organizations = new ArrayList<>();

                        // On success the data key must hold an array; if it is missing or not an
                        // array, getJSONArray throws and the catch below posts ERROR.
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            final String statusTxt = jsonObject.getString("status");

                            final JSONArray jsonArray = jsonObject.getJSONArray("data");

                            // Entries are converted in array order. An empty array posts SUCCESS
                            // with an empty list, and a failure on any entry discards the whole
                            // list and posts ERROR.
                            for (int i = 0; i < jsonArray.length(); i ++) {
                                final RecipientProfile organization = new RecipientProfile().fromJson(jsonArray.getJSONObject(
                                        i));
                                organizations.add(organization);
                            }

                            EventBus.getDefault().post(new NamedLevelList(statusTxt, organizations));

                        }
                        else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // With attemptCount at 1 a refresh is tried; the nested onRun() runs
                            // with 2, so a second invalid-token reply posts ERROR instead of
                            // looping.
                            if(attemptCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The nested run posts its own result, so this one returns
                                    // without posting. If a newer job was built in between, the
                                    // nested run stops at the sequence check and nothing is
                                    // posted.
                                    onRun();
                                    return;
                                } else {
                                    // A null or unsuccessful refresh posts status INVALID_TOKEN.
                                    EventBus.getDefault().post(new NamedLevelList(AppConstants.INVALID_TOKEN, null));
                                }
                            }
                            else {
                                EventBus.getDefault().post(new NamedLevelList(AppConstants.ERROR, null));
                            }

                        }
                        else {
                            EventBus.getDefault().post(new NamedLevelList(AppConstants.ERROR, null));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new NamedLevelList(AppConstants.ERROR, null));
                    }


                }
                else {
                    // A busy-server marker posts status TEMPORARILY_UNAVAILABLE rather than ERROR.
                    EventBus.getDefault().post(new NamedLevelList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            }
            else {
                EventBus.getDefault().post(new NamedLevelList(AppConstants.ERROR, null));
            }

        }
        catch (Exception e) {

            // Transport and decryption failures post ERROR without printing a stack trace.
            EventBus.getDefault().post(new NamedLevelList(AppConstants.ERROR, null));
        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun() catches every Exception, so only throwables that are not Exceptions reach this
        // method.
        return null;
    }
}
