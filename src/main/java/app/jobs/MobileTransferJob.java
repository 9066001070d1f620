/*
 * Sends a transfer of an amount from an account to a mobile number as a background job. onRun
 * serialises the four fields to JSON, encrypts the whole string and POSTs it as text/plain with
 * the stored access token. It then decrypts the reply before reading it. The result is posted on
 * the default EventBus as a TextPairI holding a status and, on success, the data value as
 * transaction id. Only the newest instance sends, and failures become events rather than thrown
 * errors.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TextPairI;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class MobileTransferJob extends BaseJob {

	/**
	 * Each constructor takes the next value as its instanceId, so the counter always names the
	 * newest transfer job.
	 */
	private static final AtomicInteger instanceCounter = new AtomicInteger(0);
	private static final String TAG = "MobileTransferJob";
	private int retryCount;
	private final int instanceId;

	private final String accountId;
	private final String amount;
	private final String mobileNumber;
	private final String description;

	public MobileTransferJob(String accountId, String amount, String mobileNumber, String description) {
		super();
		this.instanceId = instanceCounter.incrementAndGet();
		this.accountId = accountId;
		this.amount = amount;
		this.mobileNumber = mobileNumber;
		this.description = description;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {

		// only the most recently created job of this type proceeds
		if (MobileTransferJob.instanceCounter.get() != 0 && instanceId != MobileTransferJob.instanceCounter.get()) {
			// Reached when another MobileTransferJob was created after this one; the older job
			// posts nothing.
			return;
		}

		retryCount++;

		try {

			final OkHttpClient client = new OkHttpClient.Builder()
					.readTimeout(60L, TimeUnit.SECONDS)
					.writeTimeout(60L, TimeUnit.SECONDS)
					.connectTimeout(60L, TimeUnit.SECONDS)
					.build();

			String requestUrl = AppConstants.BASE_URL + AppConstants.POST_SM2SL_REQUEST;

			MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("accountId", accountId);
			jsonRequest.put("amount", amount);
			jsonRequest.put("mobileNumber", mobileNumber);
			jsonRequest.put("description", description);

			// The whole JSON text is encrypted as one string, so the body carries only cipher text
			// rather than readable fields.
			RequestBody requestBody = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonRequest.toString()));
			Request request = new Request.Builder()
					.addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
					.post(requestBody)
					.url(requestUrl)
					.build();

			String responseString = client.newCall(request).execute().body().string();
			// Decryption runs before the null and marker checks, so those checks and the JSON
			// parse below see plain text.
			responseString = CryptoUtils.decrypt(responseString);

			if (responseString == null) {
				EventBus.getDefault().post(new TextPairI(AppConstants.ERROR, ""));
				return;
			} else if (responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
				EventBus.getDefault().post(new TextPairI(AppConstants.ERROR, ""));
				return;
			}

			try {
				JSONObject jsonObject = new JSONObject(responseString);

				// SUCCESS posts data as the transaction id. ERROR posts the server's own status
				// text with an empty id. Any other non-FAILURE status posts ERROR.
				if (jsonObject.has("status") && !jsonObject.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) {

					String status = jsonObject.getString("status");
					if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {

						String txnId = jsonObject.getString("data");
						EventBus.getDefault().post(new TextPairI(status, txnId));

					} else if (status.equalsIgnoreCase(AppConstants.ERROR)) {
						// When data is present it must parse as an int; otherwise getInt throws
						// and the catch below posts ERROR.
						if (jsonObject.has("data")) {
							jsonObject.getInt("data");
							EventBus.getDefault().post(new TextPairI(status, ""));

						} else {
							EventBus.getDefault().post(new TextPairI(AppConstants.ERROR, ""));
						}

					} else {
						EventBus.getDefault().post(new TextPairI(AppConstants.ERROR, ""));
					}
				} else if (jsonObject.optString("status").equalsIgnoreCase(AppConstants.FAILURE)) {
					// Reached when status equals FAILURE or is missing. optString yields an empty
					// string for a missing key, which falls through to ERROR.
					EventBus.getDefault().post(new TextPairI(AppConstants.FAILURE, ""));

				} else {
					EventBus.getDefault().post(new TextPairI(AppConstants.ERROR, ""));
				}

			} catch (Exception e) {
				e.printStackTrace();
				EventBus.getDefault().post(new TextPairI(AppConstants.ERROR, ""));
			}

		} catch (SocketTimeoutException e) {
			// This clause is caught ahead of the general Exception clause and gives timeouts a
			// distinct status string with an empty id.
			e.printStackTrace();
			EventBus.getDefault().post(new TextPairI("mcash_account_validation_timeout", ""));
		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new TextPairI(AppConstants.ERROR, ""));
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
