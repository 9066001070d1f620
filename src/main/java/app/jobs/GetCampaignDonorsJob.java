/*
 * Fetches one page of a charity's donors and publishes them as an EntryList on the default
 * EventBus. onRun sends an authorized GET request, decrypts the reply, turns each element of its
 * data array into a Donor and posts the list together with the reply's status. On an invalid-token
 * reply it calls the inherited refreshAuthToken and runs itself once more. Other failures post an
 * EntryList holding a status constant and a null list. Only the most recently constructed instance
 * of the class does any work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.EntryList;
import app.model3.Donor;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GetCampaignDonorsJob extends BaseJob {
    private final int page;
    /**
     * The id comes from the shared counter at construction, and onRun proceeds only while this id
     * still equals the counter.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final String charityId;
    private final String searchText;
    /**
     * Counts onRun calls, including the recursive call made after a token refresh, and decides
     * whether another refresh is allowed.
     */
    private int retryCount;
    private static final String TAG = "GetCampaignDonorsJob";

    public GetCampaignDonorsJob(int page, String searchString, String charityId){
        this.page = page;
        this.searchText = searchString;
        this.charityId = charityId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // A job superseded by a newer one returns here silently. So does the recursive call after
        // a token refresh, if a newer job was built in the meantime.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get())
            return;
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // The search text is URL-encoded; the charity id is concatenated without encoding. A null
            // search value is sent as an empty search.
            String url = AppConstants.BASE_URL + AppConstants.GET_CAMPAIGN_ALL_DONORS + "?page=" + page + "&charityId=" + charityId + "&search=" + URLEncoder.encode(searchText == null ? "" : searchText, "UTF-8");
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String encryptedResult = client.newCall(request).execute().body().string();
            String result = CryptoUtils.decrypt(encryptedResult);
            if (result != null) {

                // The unavailability marker is matched as a substring of the decrypted text before
                // any JSON parsing, and it is reported as its own status.
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        if (jsonObj.has("status") && jsonObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObj.getString("status");
                            // An empty data array still posts SUCCESS with an empty list. A
                            // missing or non-array data value throws and is reported as ERROR.
                            JSONArray dataArray = jsonObj.getJSONArray("data");
                            List<Donor> items = new ArrayList<Donor>();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);
                                Donor donor = new Donor().parseJson(obj);
                                items.add(donor);
                            }
                            EventBus.getDefault().post(new EntryList(status, items));
                        } else {
                            if (jsonObj.has("error") && jsonObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // retryCount is 1 on the first pass, so one refresh is tried. The
                                // recursive onRun raises it to 2, and a second invalid-token reply
                                // then posts ERROR instead of refreshing again.
                                if (retryCount < 2) {
                                    //get new token
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    // After a successful refresh, the recursive call posts the
                                    // final event itself, so nothing more is posted from this
                                    // pass.
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                        onRun();
                                    else
                                        EventBus.getDefault().post(new EntryList(AppConstants.INVALID_TOKEN, null));
                                } else {
                                    EventBus.getDefault().post(new EntryList(AppConstants.ERROR, null));
                                }
                            } else {
                                EventBus.getDefault().post(new EntryList(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new EntryList(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new EntryList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new EntryList(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Failures outside the JSON handling, such as a network error or a failed decrypt, end
            // here. Unlike the inner catch, this one prints no stack trace.
            EventBus.getDefault().post(new EntryList(AppConstants.ERROR, null));
        }
    }

    /**
     * No event is posted on cancellation, so listeners hear nothing for a cancelled job.
     */
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
