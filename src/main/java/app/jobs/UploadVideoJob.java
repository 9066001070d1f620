/*
 * Uploads a video file as a multipart form POST with the stored access token and posts the outcome
 * on the default EventBus as a KeyLabel. The KeyLabel holds a status and, on success, the reply's
 * "data" string. Only the newest constructed instance of the class uploads anything; older ones
 * return without posting. An INVALID_TOKEN error allows one token refresh followed by a re-entry
 * into onRun. Other failing replies, and any exception, post FAILED.
 */
package app.jobs;

import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.KeyLabel;
import okhttp3.OkHttpClient;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class UploadVideoJob extends BaseJob {

	private static final String TAG = "UploadVideoJob";
	private static final AtomicInteger instanceCounter = new AtomicInteger( 0 );
	private final int instanceId = instanceCounter.incrementAndGet();
	/**
	 * Raised on each onRun, including the re-entry after a refresh, and never reset.
	 */
	private int retryCount;

	private final String filePath;

	public UploadVideoJob(String filePath) {
		super();
		this.filePath = filePath;
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel( int cancelReason, Throwable throwable ) {

	}

	@Override
	public void onRun() throws Throwable {
		// Raised before the newest-instance check, so a skipped run is still counted, though it
		// then returns with no other effect.
		retryCount++;
		// Compared against the class-wide counter, so constructing any later UploadVideoJob,
		// whatever its file, silences this one.
		if ( instanceCounter.get() != 0 && instanceId != instanceCounter.get() ) {
			return;
		}

		try {
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout( 60, TimeUnit.SECONDS )
					.writeTimeout( 60, TimeUnit.SECONDS )
					.readTimeout( 60, TimeUnit.SECONDS )
					.build();

			String url = AppConstants.BASE_URL + AppConstants.PUT_UPLOAD_VIDEO;

			SharedPreferences prefs = getApplicationContext().getSharedPreferences( AppConstants.PAYMASTER_SHARED_PREF, 0 );

			// The part is declared as video/mp4 whatever the file holds, and it is named after the
			// stored mobile number plus ".mp4".
			MediaType MEDIA_TYPE = MediaType.parse("video/mp4");
			File sourceFile = new File(filePath);
			String filename = prefs.getString(
					AppConstants.USER_MOBILE_NUMBER, "") + ".mp4";
			MultipartBody requestBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("file", filename,
							RequestBody.create(MEDIA_TYPE, sourceFile))
					.build();

			Request request = new Request.Builder()
					.header(AppConstants.AUTHORIZATION,
							prefs.getString(AppConstants.ACCESS_TOKEN, ""))
					.post(requestBody)
					.url(url)
					.build();

			// The reply is plain text; a failed call, a missing body or a non-JSON reply throws
			// and is caught below as FAILED.
			String jsonData = client.newCall(request).execute().body().string();
			// unmarshall it
			JSONObject obj = new JSONObject( jsonData );
			String status;

			if ( obj.has( "status" ) && obj.getString( "status" ).equalsIgnoreCase( AppConstants.SUCCESS ) ) {
				status = obj.getString("data");
				EventBus.getDefault().post(new KeyLabel(
						AppConstants.SUCCESS, status));

			} else if ( obj.has( "error" )
					&& obj.getString( "error" ).equalsIgnoreCase( AppConstants.INVALID_TOKEN ) ) {
				// retryCount is 1 on a first run, so one refresh is tried; the re-entered pass
				// sees 2 and posts ERROR on a repeated INVALID_TOKEN.
				if( retryCount < 2 ) {
					AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
					if ( refreshResult != null && refreshResult.getStatus().equalsIgnoreCase( AppConstants.SUCCESS ) ) {
						// The nested run sends the file again and posts its own event; returning
						// here prevents a second event.
						onRun();
						return;
					} else {
						EventBus.getDefault().post(
								new KeyLabel(AppConstants.INVALID_TOKEN, null));
					}
				}else {
					EventBus.getDefault().post(new KeyLabel(
							AppConstants.ERROR, null));
				}

			}
			else{
				EventBus.getDefault().post(new KeyLabel(
						AppConstants.FAILED, null));
			}
		}catch (Exception e)  {
			EventBus.getDefault().post(new KeyLabel(
					AppConstants.FAILED, null));
		}
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable( Throwable throwable, int runCount, int maxRunCount ) {
		return null;
	}


}
