/*
 * Uploads an image file as a multipart form POST and posts the result on the default EventBus as a
 * LoanImageUploadEvent tagged with the caller's requestId. The static latestInstance map ties each
 * requestId to its newest job. Uploads with different requestIds can therefore each run, while a
 * later job for the same requestId makes the earlier one return silently. A success reply posts
 * SUCCESS with the reply's "data" string, and an INVALID_TOKEN error triggers one token refresh
 * and a re-entry into onRun. Other replies, or any exception, post FAILED.
 */
package app.jobs;

import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.LoanImageUploadEvent;
import okhttp3.OkHttpClient;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class UploadClassifiedImageJob extends BaseJob {

	private static final String TAG = "UploadClassifiedImageJob";
	private static final AtomicInteger instanceCounter = new AtomicInteger( 0 );
	/**
	 * Maps each requestId to the instanceId of the newest job built for it; the constructor
	 * overwrites the entry and onRun reads it.
	 */
	private static final ConcurrentHashMap<Integer, Integer> latestInstance = new ConcurrentHashMap<>();
	/**
	 * Each new instance takes the next counter value, so only the most recently constructed job of
	 * this class for a given requestId is still the latest for it when it runs.
	 */
	private final int instanceId = instanceCounter.incrementAndGet();
	/**
	 * Raised on every onRun, including the re-entry after a refresh, and never reset, so at most
	 * one refresh is tried per instance.
	 */
	private int retryCount;

	private final String filePath;
	/**
	 * Echoed in every event this job posts, which lets a receiver match the result to its own
	 * upload.
	 */
	private final int requestId;

	public UploadClassifiedImageJob(String filePath, int requestId) {
		super();
		this.filePath = filePath;
		this.requestId = requestId;
		// Stored at construction, not when the job is queued, so a job that is built but never
		// queued still displaces the earlier job for this requestId.
		latestInstance.put( requestId, instanceId );
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel( int cancelReason, Throwable throwable ) {

	}

	@Override
	public void onRun() throws Throwable {
		retryCount++;
		// An older instance that is no longer the latest for its requestId returns here without
		// posting any event.
		Integer latestInstanceId = latestInstance.get( requestId );
		// latestInstanceId is an Integer, so the comparison with the int instanceId unboxes it and
		// compares values; for example, a stored 7 against an instanceId of 7 proceeds.
		if ( latestInstanceId != null && latestInstanceId != instanceId ) {
			return;
		}

		try {
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout( 60, TimeUnit.SECONDS )
					.writeTimeout( 60, TimeUnit.SECONDS )
					.readTimeout( 60, TimeUnit.SECONDS )
					.build();

			String url = AppConstants.BASE_URL + AppConstants.GET_CLASSIFIED_UPLOAD_IMAGE;

			SharedPreferences prefs = getApplicationContext().getSharedPreferences( AppConstants.PAYMASTER_SHARED_PREF, 0 );

			MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");
			File sourceFile = new File(filePath);
			// The form part's file name is the stored mobile number followed by "-classified";
			// with no stored number it is just "-classified".
			String filename = prefs.getString(
					AppConstants.USER_MOBILE_NUMBER, "") + "-classified";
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

			// The reply is not decrypted; a missing body or a non-JSON reply throws and is caught
			// below as FAILED.
			String jsonData = client.newCall(request).execute().body().string();
			// unmarshall it
			JSONObject obj = new JSONObject( jsonData );
			String status;

			if ( obj.has( "status" ) && obj.getString( "status" ).equalsIgnoreCase( AppConstants.SUCCESS ) ) {
				// Holds the reply's "data" string, which becomes the event's second value;
				// getString throws if "data" is missing, and that is reported as FAILED.
				status = obj.getString("data");
				EventBus.getDefault().post(new LoanImageUploadEvent(
						AppConstants.SUCCESS, status,requestId));

			} else if ( obj.has( "error" )
					&& obj.getString( "error" ).equalsIgnoreCase( AppConstants.INVALID_TOKEN ) ) {
				// retryCount is 1 on a first run and 2 after the re-entry, so a repeated
				// INVALID_TOKEN posts ERROR.
				if( retryCount < 2 ) {
					AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
					if ( refreshResult != null && refreshResult.getStatus().equalsIgnoreCase( AppConstants.SUCCESS ) ) {
						// The nested run repeats the latest-instance check, rebuilds the request
						// including the file body, and posts its own event; returning here stops a
						// second event.
						onRun();
						return;
					} else {
						EventBus.getDefault().post(
								new LoanImageUploadEvent(AppConstants.INVALID_TOKEN, null,requestId));
					}
				}else {
					EventBus.getDefault().post(new LoanImageUploadEvent(
							AppConstants.ERROR, null,requestId));
				}

			}
			else{
				EventBus.getDefault().post(new LoanImageUploadEvent(
						AppConstants.FAILED, null,requestId));
			}
		}catch (Exception e)  {
			EventBus.getDefault().post(new LoanImageUploadEvent(
					AppConstants.FAILED, null,requestId));
		}
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable( Throwable throwable, int runCount, int maxRunCount ) {
		return null;
	}


}
