/*
 * Looks up a card's type from its BIN as a background job. onRun encrypts and URL-encodes the BIN
 * into a GET query, sends it with the stored access token, and turns the reply into a NameAlias
 * event posted on the default EventBus. Only the newest instance sends a request. An invalid-token
 * reply triggers one token refresh and a re-run of onRun, and every outcome ends as an event
 * rather than a thrown error.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NameAlias;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class CardTypeJob extends BaseJob {

	/**
	 * Each constructor takes the next value as its instanceId, so the counter holds the id of the
	 * most recently created job.
	 */
	private static final AtomicInteger instanceCounter = new AtomicInteger(0);
	private static final String TAG = "CardTypeJob";
	private int retryCount;
	private final int instanceId;

	private final String cardBin;

	public CardTypeJob(String cardBin) {
		super();
		this.instanceId = instanceCounter.incrementAndGet();
		this.cardBin = cardBin;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {

		// only the most recently created job of this type proceeds
		if (CardTypeJob.instanceCounter.get() != 0 && instanceId != CardTypeJob.instanceCounter.get()) {
			// For example, once jobs 3 and 4 exist, job 3 returns here and posts no event at all.
			return;
		}

		retryCount++;

		try {
			final OkHttpClient client = new OkHttpClient.Builder()
					.readTimeout(60L, TimeUnit.SECONDS)
					.writeTimeout(60L, TimeUnit.SECONDS)
					.connectTimeout(60L, TimeUnit.SECONDS)
					.build();

			// URL-encoding the encrypted BIN keeps any reserved characters in the cipher text from
			// breaking the query string.
			String requestUrl = AppConstants.BASE_URL + AppConstants.GET_CHECK_CARDTYPE
					+ "?bin=" + URLEncoder.encode(CryptoUtils.encrypt(cardBin), "utf-8");

			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
			Request request = new Request.Builder()
					.addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
					.get()
					.url(requestUrl)
					.build();
			String responseString = client.newCall(request).execute().body().string();

			if (responseString == null) {
				// A null body posts ERROR, while a body containing the TEMPORARILY_UNAVAILABLE
				// marker posts that status.
				EventBus.getDefault().post(new NameAlias(AppConstants.ERROR, null));
			} else if (responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
				EventBus.getDefault().post(new NameAlias(AppConstants.TEMPORARILY_UNAVAILABLE, null));
			} else {

				try {

					JSONObject jsonObject = new JSONObject(responseString);
					// A missing data key makes getString throw, and the inner catch then posts a
					// NameAlias with both values null.
					if (jsonObject.has("status")
							&& jsonObject.getString("status")
							.equalsIgnoreCase(AppConstants.SUCCESS)) {

						String status = jsonObject.getString("status");
						String data = jsonObject.getString("data");

						EventBus.getDefault().post(new NameAlias(status, data));
					} else if (jsonObject.has("error")
							&& jsonObject.getString("error")
							.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

						// On the first run retryCount is 1, so a refresh is tried. The re-run
						// raises it to 2, so a second invalid-token reply posts ERROR instead of
						// looping.
						if (retryCount < 2) {

							// refresh the token and retry once
							AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
							if (refreshResult != null && refreshResult.getStatus()
									.equalsIgnoreCase(AppConstants.SUCCESS)) {
								// The recursive call rechecks the instance gate, so it returns
								// silently if a newer job was created in the meantime.
								onRun();
								return;
							}

							EventBus.getDefault().post(new NameAlias(AppConstants.INVALID_TOKEN, null));

						} else {
							EventBus.getDefault().post(new NameAlias(AppConstants.ERROR, null));
						}

					} else {
						EventBus.getDefault().post(new NameAlias(AppConstants.ERROR, null));
					}

				} catch (Exception e) {
					e.printStackTrace();
					EventBus.getDefault().post(new NameAlias(null, null));
				}
			}
		} catch (Exception e) {
			// Network or encryption exceptions post a null status, which differs from the ERROR
			// status used for unusable replies.
			EventBus.getDefault().post(new NameAlias(null, null));
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable thrown) {
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		return null;
	}

}
