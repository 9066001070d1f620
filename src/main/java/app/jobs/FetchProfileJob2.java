/*
 * Fetches the user's profile from PROFILE_API, passing a device identifier as the device_uuid
 * query parameter, and decrypts the reply. A success reply leads to an
 * AffiliationCodeWebJobCompletedEvent carrying SUCCESS, the mobile number stored in shared
 * preferences and the StringBuilder given to the constructor. Other outcomes post the same event
 * type with a status and null values, or with all three values null after an exception. An
 * INVALID_TOKEN error triggers one token refresh through refreshAuthToken, followed by a re-entry
 * into onRun. Only the newest constructed instance does any work.
 */
package app.jobs;

import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AffiliationCodeWebJobCompletedEvent;
import app.events.AuthRefreshCompletedEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FetchProfileJob2 extends BaseJob {

	private static final String TAG = "FetchProfileJob2";
	private static final AtomicInteger instanceCounter = new AtomicInteger( 0 );
	private final int instanceId = instanceCounter.incrementAndGet();
	/**
	 * Handed back in the success event as the same reference the job was built with; this class
	 * never writes to it.
	 */
	private final StringBuilder output;
	/**
	 * Raised on each onRun, including the re-entry after a refresh, and never reset, so at most
	 * one refresh is tried per instance.
	 */
	private int retryCount;

	/**
	 * Assigned on each run from the application context and read in the success branch for the
	 * stored mobile number.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	public FetchProfileJob2( StringBuilder output ) {
		super();
		this.output = output;
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel( int cancelReason, Throwable throwable ) {

	}

	@Override
	public void onRun() throws Throwable {
		// A skipped instance returns without posting any event, so a receiver waiting on an older
		// job hears nothing from it.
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

			prefs = getApplicationContext().getSharedPreferences( AppConstants.PAYMASTER_SHARED_PREF, 0 );
			String urlParams = "?device_uuid=" + CryptoUtils.getDeviceId( getApplicationContext() );
			String url = AppConstants.BASE_URL + AppConstants.PROFILE_API + urlParams;
			Request request = new Request.Builder()
					.header( AppConstants.AUTHORIZATION, prefs.getString( AppConstants.ACCESS_TOKEN, "" ) )
					.get()
					.url( url )
					.build();

			// A failed call or a missing body throws into the outer catch, which posts an event
			// with all three values null.
			String encResult = client.newCall( request ).execute().body().string();

			String jsonData = CryptoUtils.decrypt( encResult );

			if ( jsonData != null ) {
				if ( !jsonData.contains( AppConstants.TEMPORARILY_UNAVAILABLE ) ) {
					try {
						// unmarshall it
						JSONObject obj = new JSONObject( jsonData );
						String status;
						// A success reply's "data" object is read, and a missing one throws and is
						// reported with an all-null event; a present "status" other than success
						// posts ERROR.
						if ( obj.has( "status" ) ) {
							status = obj.getString( "status" );
							if ( status != null && status.equalsIgnoreCase( AppConstants.SUCCESS ) ) {
								JSONObject dataObject = obj.getJSONObject( "data" );

								prefsEditor = prefs.edit();
								// Taken from preferences rather than from the reply; an unset
								// number gives an empty string, not null.
								String userMobile = prefs.getString( AppConstants.USER_MOBILE_NUMBER, "" );

								EventBus.getDefault().post( new AffiliationCodeWebJobCompletedEvent( AppConstants.SUCCESS, userMobile,output ) );
							} else {
								EventBus.getDefault().post( new AffiliationCodeWebJobCompletedEvent( AppConstants.ERROR, null, null) );
							}
						} else if ( obj.has( "error" )
								&& obj.getString( "error" ).equalsIgnoreCase( AppConstants.INVALID_TOKEN ) ) {
							// retryCount is 1 on a first run and 2 after the re-entry, so a second
							// INVALID_TOKEN reply posts ERROR.
							if( retryCount < 2 ) {
								AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
								if ( refreshResult != null && refreshResult.getStatus().equalsIgnoreCase( AppConstants.SUCCESS ) ) {
									// The nested run posts its own event; the return stops this
									// frame from posting another.
									onRun();
									return;
								} else {
									EventBus.getDefault().post( new AffiliationCodeWebJobCompletedEvent( AppConstants.INVALID_TOKEN, null, null) );
								}
							}else {
								EventBus.getDefault().post( new AffiliationCodeWebJobCompletedEvent( AppConstants.ERROR, null, null) );
							}

						}else{
							EventBus.getDefault().post( new AffiliationCodeWebJobCompletedEvent( AppConstants.ERROR, null, null) );
						}
					} catch ( Exception e ) {
						e.printStackTrace();
						// Any JSON failure, such as a non-JSON reply, posts all nulls rather than
						// ERROR.
						EventBus.getDefault().post( new AffiliationCodeWebJobCompletedEvent( null, null, null ) );
					}
				} else {
					EventBus.getDefault().post( new AffiliationCodeWebJobCompletedEvent( AppConstants.ERROR, null, null) );
				}
			} else {
				EventBus.getDefault().post( new AffiliationCodeWebJobCompletedEvent( AppConstants.TEMPORARILY_UNAVAILABLE, null, null) );
			}
		} catch ( Exception e ) {
			EventBus.getDefault().post( new AffiliationCodeWebJobCompletedEvent( null, null, null) );
		}
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable( Throwable throwable, int runCount, int maxRunCount ) {
		return null;
	}

}
