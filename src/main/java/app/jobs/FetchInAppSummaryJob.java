/*
 * Fetches the in-app credit summary with a GET carrying the stored access token and posts the
 * outcome on the default EventBus as a ValueRef. The ValueRef holds a status and either an
 * InAppCreditSummary or null. The reply is used as plain text: a TEMPORARILY_UNAVAILABLE marker
 * anywhere in it short-circuits. Otherwise the reply is parsed as JSON, and its "data" object,
 * when present, is mapped through InAppCreditSummary.fromJson. An INVALID_TOKEN reply gets no
 * special handling and ends as ERROR.
 */
package app.jobs;

import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.events.ValueRef;
import app.model.InAppCreditSummary;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FetchInAppSummaryJob extends Job {

	private static final String TAG = "FetchInAppSummaryJob";
	private static final AtomicInteger instanceCounter = new AtomicInteger( 0 );
	/**
	 * Only the newest instance proceeds; a persisted job restored later runs unless one was created
	 * since the restart.
	 */
	private final int instanceId = instanceCounter.incrementAndGet();

	public FetchInAppSummaryJob() {
		// Priority 1, requires a network connection and is persisted by the job queue.
		super( new Params(1)
				.requireNetwork()
				.persist() );
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel( int cancelReason, Throwable throwable ) {

	}

	@Override
	public void onRun() throws Throwable {
		// Returns without posting anything unless this is the newest instance constructed in this
		// process.
		if ( instanceCounter.get() != 0 && instanceId != instanceCounter.get() ) {
			return;
		}

		try {
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout( 60, TimeUnit.SECONDS )
					.writeTimeout( 60, TimeUnit.SECONDS )
					.readTimeout( 60, TimeUnit.SECONDS )
					.build();

			SharedPreferences prefs = getApplicationContext().getSharedPreferences( AppConstants.PAYMASTER_SHARED_PREF, 0 );
			SharedPreferences.Editor prefsEditor = prefs.edit();
			String url = AppConstants.BASE_URL + AppConstants.GET_INAPP_SUMMERY;
			Log.d(TAG, "GET_INAPP_SUMMERY url: " + url);
			Request request = new Request.Builder()
					.header( AppConstants.AUTHORIZATION, prefs.getString( AppConstants.ACCESS_TOKEN, "" ) )
					.get()
					.url( url )
					.build();

			// The reply is read as plain text and not decrypted; a network failure or a missing
			// body throws into the outer catch and posts ERROR.
			String jsonData = client.newCall( request ).execute().body().string();
			Log.d(TAG, "GET_INAPP_SUMMERY Response: " + jsonData);
			if ( jsonData != null ) {
				if ( !jsonData.contains( AppConstants.TEMPORARILY_UNAVAILABLE ) ) {
					try {
						JSONObject obj = new JSONObject( jsonData );
						// getString throws when "status" is absent, and the inner catch turns that
						// into ERROR, so an error-only reply such as an invalid token also ends as
						// ERROR.
						String status = obj.getString( "status" );
						if ( status != null && status.equalsIgnoreCase( AppConstants.SUCCESS ) ) {
							if(obj.has( "data" )){
								JSONObject dataObject = obj.getJSONObject( "data" );
								InAppCreditSummary summary = new InAppCreditSummary().fromJson(dataObject);
								EventBus.getDefault().post(new ValueRef(status,summary));
							}else {
								EventBus.getDefault().post(new ValueRef(status,null));
							}
						}else {
							EventBus.getDefault().post(new ValueRef(AppConstants.ERROR,null));
						}
					} catch ( Exception e ) {
						e.printStackTrace();
						EventBus.getDefault().post(new ValueRef(AppConstants.ERROR,null));
					}
				} else {
					EventBus.getDefault().post(new ValueRef(AppConstants.TEMPORARILY_UNAVAILABLE,null));
				}
			} else {
				EventBus.getDefault().post(new ValueRef(AppConstants.ERROR,null));
			}
		} catch ( Exception e ) {
			EventBus.getDefault().post(new ValueRef(AppConstants.ERROR,null));
		}
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable( Throwable throwable, int runCount, int maxRunCount ) {
		return null;
	}

}
