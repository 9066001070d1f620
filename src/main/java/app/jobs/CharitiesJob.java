/*
 * Fetches the donation campaigns for a list id and an optional search text, and reports every
 * outcome by posting a NamedBadgeList on the default EventBus. onRun sends a GET request with the
 * stored access token and parses the JSON reply into DonationCampaign objects. Those objects are
 * posted together with the reply status. Unavailable, error and bad-token replies post a status
 * constant with a null list. An invalid-token reply leads to one token refresh through the base
 * job and, if that succeeds, a single re-run of onRun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedBadgeList;
import app.model3.DonationCampaign;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONArray;
import org.json.JSONObject;

public class CharitiesJob extends BaseJob {

    private final static String TAG = "CharitiesJob";
    /**
     * Shared by every CharitiesJob in the process and bumped by each constructor call, so its
     * value is the id of the newest job built.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * For example, after two jobs are built the first holds 1 while the counter is 2, so the first
     * returns from onRun without making a request.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private int attemptCount;

    private final int listId;
    private final String searchText;

    public CharitiesJob(int listId, String searchText) {
        this.listId = listId;
        this.searchText = searchText;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Skip if a newer job of this type has been created since.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;

        // Counted before the request, so the re-run after a refresh sees 2 and cannot refresh a
        // second time.
        attemptCount++;
        try{

            OkHttpClient httpClient = (new OkHttpClient.Builder())
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // When searchText is null an empty search value is sent, so the list is not filtered.
            String encodedSearch = searchText != null ? URLEncoder.encode(searchText, "UTF-8") : "";

            // listId is appended straight after the endpoint constant. For example, listId 3 with
            // search "red cross" appends "3&search=red+cross", because URLEncoder turns the space
            // into a plus.
            String url = AppConstants.BASE_URL + AppConstants.GET_CHARITIES_LIST+listId+"&search="+encodedSearch;

            Request request = (new Request.Builder())
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String responseBodyStr = httpClient.newCall(request).execute().body().string();

            if (responseBodyStr != null) {

                // This is a plain substring test on the raw body, made before any JSON parsing, so
                // any reply containing this constant ends the run with that status.
                if(responseBodyStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                    EventBus.getDefault().post(new NamedBadgeList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseBodyStr);

                    // The status is compared ignoring case. A reply with no status falls through
                    // to the error-field check.
                    if(jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                        String status = jsonObject.getString("status");

                        JSONArray dataArr = jsonObject.getJSONArray("data");

                        List<DonationCampaign> campaigns = new ArrayList<>();

                        for(int i = 0; i< dataArr.length(); i++){

                            JSONObject campaignJson = dataArr.getJSONObject(i);

                            // Every element must be an object. A bad element throws, and the catch
                            // below then posts ERROR instead of a partial list.
                            campaigns.add(new DonationCampaign().parseJson(campaignJson));
                        }

                        NamedBadgeList v = new NamedBadgeList(status, campaigns);
                        EventBus.getDefault().post(v);
                    }else if(jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)){
                        // The first run has attemptCount 1 and may refresh. The re-run has 2, so a
                        // second invalid-token reply posts ERROR.
                        if(attemptCount < 2){

                            //invalid token
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){

                                // The re-run uses this same instance, so the counter check and
                                // attemptCount apply again, and only the re-run's own event is
                                // posted.
                                onRun();

                            } else {
                                EventBus.getDefault().post(new NamedBadgeList(AppConstants.INVALID_TOKEN, null));
                            }
                        }else {
                            EventBus.getDefault().post(new NamedBadgeList(AppConstants.ERROR, null));
                        }
                    } else{
                        NamedBadgeList v = new NamedBadgeList(AppConstants.ERROR, null);
                        EventBus.getDefault().post(v);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NamedBadgeList(AppConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new NamedBadgeList(AppConstants.ERROR, null));
            }

        }catch (Exception e){
            // Request-building and network failures end here as ERROR, so onRun does not throw for
            // them.
            EventBus.getDefault().post(new NamedBadgeList(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
