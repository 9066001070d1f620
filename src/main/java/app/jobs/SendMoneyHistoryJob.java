/*
 * Fetches one page of send-money history with the stored access token and decrypts the reply. Each
 * data entry becomes a MoneyTransaction, and the list is posted in a NamedZoneList event with the
 * server's status. Failures post a null list with ERROR, INVALID_TOKEN or TEMPORARILY_UNAVAILABLE.
 * An invalid-token reply triggers a single token refresh and a rerun of onRun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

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
import app.events.NamedZoneList;
import app.model.MoneyTransaction;

public class SendMoneyHistoryJob extends BaseJob {

    private static final String TAG = "SendMoneyHistoryJob";
    /**
     * Incremented on every construction and shared by all instances of this class, so it
     * identifies the latest job built.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int instanceId;
    /**
     * Number of onRun entries for this instance; it reaches 2 on the rerun after a refresh, which
     * blocks a second refresh.
     */
    private int attempts;
	/**
	 * Sent as the pageNo query parameter exactly as given; the job applies no range check.
	 */
	private final int pageNo;
	
	
	
	public SendMoneyHistoryJob(
            int pageNo
            ) {
        super();
        instanceId = jobCounter.incrementAndGet();
	    this.pageNo = pageNo;
		
	}
	
	
	@Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently constructed instance proceeds. With ids 1 to 3 built, jobs 1 and
        // 2 return without posting when they run.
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

            // For example, pageNo 3 produces a URL ending in ?pageNo=3 after the endpoint path.
            String url = AppConstants.BASE_URL + AppConstants.GET_SEND_MONEY_HISTORY +
			"?pageNo=" + pageNo;
			

            // The token comes from shared preferences, or is empty if absent. The entire body is
            // decrypted before any checks.
            String responseBody = CryptoUtils.decrypt(client.newCall(new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build()).execute().body().string());

            // A null decrypt result is treated as ERROR without attempting to parse.
            if(responseBody == null){
                org.greenrobot.eventbus.EventBus.getDefault().post(new NamedZoneList(AppConstants.ERROR, null));
                return;
            }
            // The outage marker is matched against the decrypted text before JSON parsing.
            if(!responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
				
                try{
                    JSONObject rootObj = new JSONObject(responseBody);
                    if (rootObj.has("status") && rootObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String statusCode = rootObj.getString("status");
                        // A missing or non-array data field throws here and is reported as ERROR.
                        // An empty array posts an empty list with the success status.
                        JSONArray jsonArray = rootObj.getJSONArray("data");
                        List<MoneyTransaction> result = new ArrayList<>();
						
                        for(int i=0 ; i<jsonArray.length() ; i++){
                            JSONObject obj = jsonArray.getJSONObject(i);
                            // Transactions are added in reply order. A non-object entry aborts the
                            // whole page through the inner catch.
                            MoneyTransaction zone = new MoneyTransaction().fromJson(obj);
                            result.add(zone);
                        }
             
                        org.greenrobot.eventbus.EventBus.getDefault().post(new NamedZoneList(statusCode, result));
                        return;
                    } else if (rootObj.has("error") && rootObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {            //TOKEN HAS EXPIRED
                        if (attempts < 2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // The rerun increments attempts to 2 and re-checks the
                                // newest-instance guard, so at most one refresh happens per job.
                                onRun();
                                return;
                            }
                            // A failed refresh, whether a null result or a non-success status, is
                            // reported as INVALID_TOKEN.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new NamedZoneList(AppConstants.INVALID_TOKEN, null));
                            return;
                        }
                        org.greenrobot.eventbus.EventBus.getDefault().post(new NamedZoneList(AppConstants.ERROR, null));
                        return;
                    }
                    // A reply that is neither a success nor an invalid-token error yields ERROR.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new NamedZoneList(AppConstants.ERROR, null));
                    return;
                } catch (Exception e){
                    e.printStackTrace();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new NamedZoneList(AppConstants.ERROR, null));
                    return;
                }
            }
			org.greenrobot.eventbus.EventBus.getDefault().post(new NamedZoneList(AppConstants.TEMPORARILY_UNAVAILABLE, null));


        }catch (Exception e){
            // Network and decrypt exceptions end here as ERROR and are not logged.
            org.greenrobot.eventbus.EventBus.getDefault().post(new NamedZoneList(AppConstants.ERROR, null));
        }
	}
	
	
	 @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Only throwables that escape onRun's Exception catches, such as Errors, can reach this
        // hook.
        return null;
    }
	
}
