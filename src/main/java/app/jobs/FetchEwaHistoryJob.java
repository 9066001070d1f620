/*
 * Fetches one page of Ewa history from the server, decrypts the reply and posts the outcome on the
 * default EventBus as a PageSection. The PageSection carries a status and, on success, the list of
 * parsed EwaHistoryItem entries. onRun sends an authorized GET and then branches on the reply: a
 * success parses each element of "data", while an INVALID_TOKEN error refreshes the token once
 * through refreshAuthToken and re-enters onRun. Every other outcome posts a status with a null
 * list. Only the most recently constructed instance of this class does any work, whatever its page
 * number.
 */
package app.jobs;

import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.PageSection;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.data.EwaHistoryItem;
import app.events.AuthRefreshCompletedEvent;

public class FetchEwaHistoryJob extends BaseJob {

	private static final String TAG = "FetchEwaHistoryJob";
	/**
	 * Shared by every instance of this class; each construction increments it, so its current
	 * value is the instanceId of the newest FetchEwaHistoryJob.
	 */
	private static final AtomicInteger instanceCounter = new AtomicInteger( 0 );
	private final int instanceId = instanceCounter.incrementAndGet();
	/**
	 * Sent as the pageNo query parameter but not part of the newest-instance check, so a page 2
	 * job that has not run yet when a page 3 job is built posts nothing.
	 */
	private final int pageNo;
	/**
	 * Counts onRun calls on this instance, including the re-entry after a token refresh, and is
	 * never reset, so at most one refresh is tried per job.
	 */
	private int retryCount;

	public FetchEwaHistoryJob(int pageNo) {
		super();
		this.pageNo = pageNo;
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel( int cancelReason, Throwable throwable ) {

	}

	@Override
	public void onRun() throws Throwable {
		// The counter is at least 1 once any instance exists, so this returns without posting any
		// event unless this is the newest instance.
		if ( instanceCounter.get() != 0 && instanceId != instanceCounter.get() ) {
			return;
		}

		retryCount++;

		try {
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout( 60, TimeUnit.SECONDS )
					.writeTimeout( 60, TimeUnit.SECONDS )
					.readTimeout( 60, TimeUnit.SECONDS )
					.build();

			SharedPreferences prefs = getApplicationContext().getSharedPreferences( AppConstants.PAYMASTER_SHARED_PREF, 0 );

			// pageNo is appended as is; for example, page 2 gives a URL ending in ?pageNo=2.
			String url = AppConstants.BASE_URL + AppConstants.GET_EWA_EMPLOYEE_HISTORY+ "?pageNo="+pageNo;
			Log.d(TAG, "GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS url: " + url);
			Request request = new Request.Builder()
					.header( AppConstants.AUTHORIZATION, prefs.getString( AppConstants.ACCESS_TOKEN, "" ) )
					.get()
					.url( url )
					.build();

			// A failed call or a missing body throws into the outer catch, which posts ERROR.
			String encResult = client.newCall( request ).execute().body().string();
			String jsonData = CryptoUtils.decrypt(encResult);
			Log.d(TAG, "GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS encResult received");
			Log.d(TAG, "GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS Response decrypted: " + (jsonData != null));
			if ( jsonData != null ) {
				// This substring test runs on the whole decrypted text before parsing, so the
				// marker anywhere in the reply counts as unavailability.
				if ( !jsonData.contains( AppConstants.TEMPORARILY_UNAVAILABLE ) ) {
					try {
						JSONObject obj = new JSONObject( jsonData );
						ArrayList<EwaHistoryItem> empList = new ArrayList<>();
						String status;
						if ( obj.has( "status" ) && obj.getString( "status" ).equalsIgnoreCase( AppConstants.SUCCESS ) ) {
							// The server's own spelling of the status is posted, which may differ
							// in case from SUCCESS because the match above ignores case.
							status = obj.getString( "status" );
							JSONArray jEmpArray = obj.getJSONArray( "data" );

							for (int index = 0; index < jEmpArray.length(); index++) {
								JSONObject jEmp = jEmpArray.getJSONObject( index );

								EwaHistoryItem item = new EwaHistoryItem().fromJson(jEmp);
								empList.add( item );
							}

							EventBus.getDefault().post(new PageSection(status,empList));
						} else if ( obj.has( "error" )
								&& obj.getString( "error" ).equalsIgnoreCase( AppConstants.INVALID_TOKEN ) ) {
							// retryCount is 1 on a first run, so one refresh is allowed; the
							// re-entered onRun raises it to 2, so a second INVALID_TOKEN reply
							// posts ERROR instead of looping.
							if( retryCount < 2 ) {
								AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
								if ( refreshResult != null && refreshResult.getStatus().equalsIgnoreCase( AppConstants.SUCCESS ) ) {
									// The nested call repeats the request with the refreshed token
									// and posts its own event; the return keeps this frame from
									// posting a second one.
									onRun();
									return;
								} else {
									EventBus.getDefault().post(new PageSection(AppConstants.INVALID_TOKEN,null));
								}
							}else {
								EventBus.getDefault().post(new PageSection(AppConstants.ERROR,null));
							}

						}else{
							EventBus.getDefault().post(new PageSection(AppConstants.ERROR,null));
						}
					} catch ( Exception e ) {
						e.printStackTrace();
						EventBus.getDefault().post(new PageSection(AppConstants.ERROR,null));
					}
				} else {
					EventBus.getDefault().post(new PageSection(AppConstants.TEMPORARILY_UNAVAILABLE,null));
				}
			} else {
				EventBus.getDefault().post(new PageSection(AppConstants.ERROR,null));
			}
		} catch ( Exception e ) {
			EventBus.getDefault().post(new PageSection(AppConstants.ERROR,null));
		}
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable( Throwable throwable, int runCount, int maxRunCount ) {
		return null;
	}

}
