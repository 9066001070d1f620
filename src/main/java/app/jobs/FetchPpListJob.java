/*
 * Fetches the list of PointsSummary entries from the GET_PP_LIST endpoint and posts the outcome on
 * the default EventBus as a ListingGroup. The ListingGroup holds a status and either the list or
 * null. onRun sends an authorized GET, treats the plain reply text as JSON and maps each element
 * of the "data" array through PointsSummary.fromJson. On an INVALID_TOKEN error it refreshes the
 * token once and re-enters itself. Only the newest constructed instance of the class runs; older
 * ones return without posting.
 */
package app.jobs;

import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.ListingGroup;
import app.model.PointsSummary;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FetchPpListJob extends BaseJob {

	private static final String TAG = "FetchPpListJob";
	/**
	 * Class-wide count of constructions; its current value is the instanceId of the newest
	 * instance.
	 */
	private static final AtomicInteger instanceCounter = new AtomicInteger( 0 );
	private final int instanceId = instanceCounter.incrementAndGet();
	/**
	 * Raised on every onRun, including the re-entry after a refresh, and never reset, which caps
	 * token refreshes at one per instance.
	 */
	private int retryCount;

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel( int cancelReason, Throwable throwable ) {

	}

	@Override
	public void onRun() throws Throwable {
		if ( instanceCounter.get() != 0 && instanceId != instanceCounter.get() ) {
			return;
		}

		// Counted before the request, so the re-entered call sees 2 and cannot refresh again.
		retryCount++;

		try {
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout( 60, TimeUnit.SECONDS )
					.writeTimeout( 60, TimeUnit.SECONDS )
					.readTimeout( 60, TimeUnit.SECONDS )
					.build();

			SharedPreferences prefs = getApplicationContext().getSharedPreferences( AppConstants.PAYMASTER_SHARED_PREF, 0 );
			SharedPreferences.Editor prefsEditor = prefs.edit();

			String url = AppConstants.BASE_URL + AppConstants.GET_PP_LIST;
			Request request = new Request.Builder()
					.header( AppConstants.AUTHORIZATION, prefs.getString( AppConstants.ACCESS_TOKEN, "" ) )
					.get()
					.url( url )
					.build();

			// Plain-text reply; a failed call or a missing body throws into the outer catch, which
			// posts ERROR.
			String jsonData = client.newCall( request ).execute().body().string();

			if ( jsonData != null ) {
				// Any occurrence of the marker in the raw text counts, and this test runs before
				// JSON parsing is tried.
				if ( !jsonData.contains( AppConstants.TEMPORARILY_UNAVAILABLE ) ) {
					try {
						// unmarshall it
						JSONObject obj = new JSONObject( jsonData );
						String status;
						if ( obj.has( "status" ) && obj.getString( "status" ).equalsIgnoreCase( AppConstants.SUCCESS ) ) {
							status = obj.getString( "status" );
							// getJSONArray throws if "data" is missing or is not an array, and the
							// inner catch then posts ERROR instead of an empty list.
							JSONArray jPayProviderArray = obj.getJSONArray( "data" );

							// An empty "data" array yields an empty list posted with the success
							// status, not null.
							ArrayList<PointsSummary> ppList = new ArrayList<>();

							for (int index = 0; index < jPayProviderArray.length(); index++) {
								JSONObject jPayProvider = jPayProviderArray.getJSONObject( index );

								PointsSummary payProvider = new PointsSummary().fromJson(jPayProvider);
								ppList.add( payProvider );
							}

							EventBus.getDefault().post( new ListingGroup( status,ppList) );
						} else if ( obj.has( "error" )
								&& obj.getString( "error" ).equalsIgnoreCase( AppConstants.INVALID_TOKEN ) ) {
							// On a first run retryCount is 1, so a refresh is tried; on the
							// re-entered pass it is 2, and a repeated INVALID_TOKEN posts ERROR.
							if( retryCount < 2 ) {
								AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
								if ( refreshResult != null && refreshResult.getStatus().equalsIgnoreCase( AppConstants.SUCCESS ) ) {
									// The nested run posts its own result; returning here keeps
									// this frame from posting a second event.
									onRun();
									return;
								} else {
									EventBus.getDefault().post( new ListingGroup( AppConstants.INVALID_TOKEN,null) );
								}
							}else {
								EventBus.getDefault().post( new ListingGroup( AppConstants.ERROR,null) );
							}

						}else{
							EventBus.getDefault().post( new ListingGroup( AppConstants.ERROR,null) );
						}
					} catch ( Exception e ) {
						e.printStackTrace();
						EventBus.getDefault().post( new ListingGroup( AppConstants.ERROR,null) );
					}
				} else {
					EventBus.getDefault().post( new ListingGroup( AppConstants.TEMPORARILY_UNAVAILABLE,null) );
				}
			} else {
				EventBus.getDefault().post( new ListingGroup( AppConstants.ERROR,null) );
			}
		} catch ( Exception e ) {
			EventBus.getDefault().post( new ListingGroup( AppConstants.ERROR,null) );
		}
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable( Throwable throwable, int runCount, int maxRunCount ) {
		return null;
	}

}
