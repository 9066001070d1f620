/*
 * Fetches one page of campaign-join data, filtered by a charity id and a search text, decrypts the
 * reply and posts the parsed entries on the EventBus as an ItemListing. On a SUCCESS status each
 * element of the data array becomes a Member, and the whole list is posted with that status.
 * TEMPORARILY_UNAVAILABLE and INVALID_TOKEN are posted as their own statuses with a null list, and
 * everything else as ERROR. An INVALID_TOKEN reply leads to one refreshAuthToken() call and one
 * nested onRun(), bounded by the attempts count.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ItemListing;
import app.model3.Member;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class CampaignJoinJob extends BaseJob {

    private final static String TAG = "CampaignJoinJob";
    // Each job class declares its own counter, so jobs of other classes do not cause this one to
    // be skipped.
    private final static AtomicInteger latestRunId = new AtomicInteger(0);

    // Assigned at construction from the class-wide counter; only the newest instance proceeds in
    // onRun().
    private final int runId = latestRunId.incrementAndGet();
    private final int page;

    private final String search;
    private final String charityId;

    // Counts onRun() calls on this instance, including the nested one after a token refresh, which
    // caps refreshes at one.
    private int attempts;

    public CampaignJoinJob(int page, String search, String charityId) {
        this.page = page;
        this.search = search;
        this.charityId = charityId;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception and posts ERROR, so only a Throwable that is not an
        // Exception can lead here.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // makes sure that only the latest run is not skipped
        if (latestRunId.get() != 0 && runId != latestRunId.get()) return;
        attempts ++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences =
                    getApplicationContext().getSharedPreferences(
                            AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);

            // Example of the URL built below: page 2, charityId "a b" and a null search give
            // ?page=2&charityId=a+b&search=, since URLEncoder turns a space into a plus.
            Request request;
            Request.Builder builder;

            // charityId and search are URL encoded, and a null is sent as an empty value.
            String url = AppConstants.BASE_URL
                    + AppConstants.POST_REQUEST_TO_JOIN_CAMPAIGN
                    + "?page=" + page
                    + "&charityId=" + (charityId == null ? "" : URLEncoder.encode(charityId, "UTF-8"))
                    + "&search=" + (search == null ? "" : URLEncoder.encode(search, "UTF-8"));

            builder =
                    new Request.Builder()
                            .addHeader(AppConstants.AUTHORIZATION,
                                    sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                            .get()
                            .url(url);

            request = builder.build();

            String encryptedResult = client.newCall(request).execute().body().string();
            // The body is decrypted before any check, so the TEMPORARILY_UNAVAILABLE test and the
            // JSON parsing both work on the decrypted text.
            String result = CryptoUtils.decrypt(encryptedResult);

            if (result != null) {
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonResult = new JSONObject(result);
                        if (jsonResult.has("status")
                                &&
                                jsonResult.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = jsonResult.getString("status");

                            JSONArray dataArray = jsonResult.getJSONArray("data");

                            List<Member> members = new ArrayList<>();

                            // If any element fails to parse, the exception skips the post below
                            // and the catch posts ERROR, so a partial list is never sent.
                            for (int i = 0; i < dataArray.length(); i ++) {
                                JSONObject member = dataArray.getJSONObject(i);
                                members.add(
                                        new Member()
                                        .parseJson(member));
                            }
                            // The posted status is the server's own string, which matched SUCCESS
                            // ignoring case but may differ in letter case.
                            EventBus.getDefault().post(new ItemListing(status, members));

                        } else {
                            if (jsonResult.has("error") &&
                                    jsonResult.getString("error")
                                            .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                                // First run: attempts is 1, so the token is refreshed and onRun()
                                // repeats with attempts at 2; a second INVALID_TOKEN reply then
                                // falls to the ERROR branch below.
                                if (attempts < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null
                                            && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                                        // The nested call repeats the runId check and the whole
                                        // request, rereading the access token from
                                        // SharedPreferences; its outcome is the only event posted
                                        // on this path.
                                        onRun();

                                    } else {

                                        // A refresh that returns nothing or a non-success status
                                        // is reported as INVALID_TOKEN with a null list.
                                        EventBus
                                                .getDefault()
                                                .post(new ItemListing(
                                                        AppConstants.INVALID_TOKEN,
                                                        null));
                                    }
                                } else {
                                    EventBus
                                            .getDefault()
                                            .post(new ItemListing(AppConstants.ERROR, null));
                                }
                            } else {
                                EventBus
                                        .getDefault()
                                        .post(new ItemListing(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus
                                .getDefault()
                                .post(new ItemListing(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus
                            .getDefault()
                            .post(new ItemListing(
                                    AppConstants.TEMPORARILY_UNAVAILABLE,
                                    null));
                }
            } else {
                EventBus
                        .getDefault()
                        .post(new ItemListing(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Failures outside the inner try, such as network errors, post ERROR without printing
            // the stack trace.
            EventBus
                    .getDefault()
                    .post(new ItemListing(AppConstants.ERROR,null));
        }
    }

    @Override
    public void onAdded() {

    }
}
