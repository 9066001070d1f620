/*
 * Loads the user's purchased bulk-posting packages with one authorised GET, decrypts the reply,
 * and converts each entry of its data array into a CategoryStats. The list reaches subscribers
 * inside a NamedAccountList event with the server's status. Failures post a null list with ERROR,
 * INVALID_TOKEN or TEMPORARILY_UNAVAILABLE. An invalid-token reply triggers one token refresh
 * through the base class, followed by a rerun of onRun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.model2.CategoryStats;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedAccountList;

public class PurchasedPackagesJob extends BaseJob {

    private static final String TAG = "PurchasedPackagesJob";
    /**
     * Shared by every instance of this class; each construction increments it and takes the new
     * value as its id.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int instanceId;
    /**
     * Counts entries into onRun for this instance; the refresh branch below checks it.
     */
    private int attempts;


    public PurchasedPackagesJob() {
        super();
        instanceId = jobCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        // A job built before another instance of this class returns without posting, so
        // subscribers only ever hear from the newest one.
        if (jobCounter.get() != 0 && instanceId != jobCounter.get()) return;
        attempts++;
        try{
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // The URL has no query string, so every run sends an identical request.
            String url = AppConstants.BASE_URL + AppConstants.GET_CLASSIFIEDS_PURCHASED_BULK_POSTING_PACKAGES;


            // The stored access token goes in the Authorization header, or an empty string if none
            // is saved. The reply is decrypted as a whole before any inspection.
            String responseBody = CryptoUtils.decrypt(client.newCall(new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build()).execute().body().string());
            // A null result from decrypt becomes ERROR before the outage check or parsing.
            if(responseBody == null){
                org.greenrobot.eventbus.EventBus.getDefault().post(new NamedAccountList(AppConstants.ERROR, null));
                return;
            }
            // The outage marker is looked for in the decrypted text, so it is only recognised
            // after decryption succeeds.
            if(!responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                try{
                    JSONObject rootObj = new JSONObject(responseBody);
                    if (rootObj.has("status") && rootObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String statusCode = rootObj.getString("status");
                        // getJSONArray throws if data is missing or is not an array, and the inner
                        // catch turns that into ERROR.
                        JSONArray jsonArray = rootObj.getJSONArray("data");
                        ArrayList<CategoryStats> categoryStatsList = new ArrayList<>();
						
                        for(int i=0 ; i<jsonArray.length() ; i++){
                            JSONObject obj = jsonArray.getJSONObject(i);
                            // Entries keep reply order. A non-object entry makes getJSONObject
                            // throw, which discards the whole list through the inner catch.
                            categoryStatsList.add(new CategoryStats().fromJson(obj));
                        }
                        org.greenrobot.eventbus.EventBus.getDefault().post(new NamedAccountList(statusCode, categoryStatsList));
                        return;
					} else if (rootObj.has("error") && rootObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        if (attempts < 2) {
							// On success, onRun re-enters with attempts at 1, so a second
							// invalid-token reply posts ERROR.
							AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
							// A null refresh result or a non-success refresh status ends the job
							// with INVALID_TOKEN rather than ERROR, so subscribers can tell a
							// failed refresh from a repeated rejection.
							if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                onRun();
                                return;
                            }
                            org.greenrobot.eventbus.EventBus.getDefault().post(new NamedAccountList(AppConstants.INVALID_TOKEN, null));
                            return;
                        }
                        org.greenrobot.eventbus.EventBus.getDefault().post(new NamedAccountList(AppConstants.ERROR, null));
                        return;
                    }
                    // JSON that is neither a success nor an invalid-token error is reported as
                    // ERROR.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new NamedAccountList(AppConstants.ERROR, null));
				    return;	
                } catch (Exception e){
                    // Parse failures are logged with a stack trace and then reported as ERROR with
                    // no list.
                    e.printStackTrace();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new NamedAccountList(AppConstants.ERROR, null));
                    return;
                }
            }
            org.greenrobot.eventbus.EventBus.getDefault().post(new NamedAccountList(AppConstants.TEMPORARILY_UNAVAILABLE, null));

        }catch (Exception e){
            // Network and decrypt failures land here and post ERROR without logging.
            org.greenrobot.eventbus.EventBus.getDefault().post(new NamedAccountList(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Since onRun catches every Exception, only a non-Exception Throwable can reach this hook.
        return null;
    }
}
