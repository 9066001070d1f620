/*
 * Sets up a recurring monthly donation to a charity from an account and reports SUCCESS or ERROR
 * on EventBus as a DualValue, with the server's message when one is present. onRun sends charity
 * id, amount, day of month and account id as one encrypted JSON text by POST, authorized by the
 * stored access token, then decrypts and inspects the reply. Null, unavailable, unparsable and
 * timed-out replies all yield ERROR with no message, and a job superseded by a newer one of this
 * class posts nothing.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.DualValue;
import org.greenrobot.eventbus.EventBus;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RecurringDonationJob2 extends BaseJob {

	private static final String TAG =  "RecurringDonationJob2";
	private static final AtomicInteger instances = new AtomicInteger(0);
	private final int jobId = instances.incrementAndGet();

	private final double amount;
	private final String charityId;
	private final String accountId;
	/**
	 * Kept and sent as a string, not a JSON number; its range is not checked here.
	 */
	private final String dayOfMonth;

	private int retryCount;

	/**
	 * The constructor takes the day of month first, before amount, charity and account, so
	 * positional callers must follow this order rather than the field order.
	 */
	public RecurringDonationJob2(String dayOfMonth, double amount,
								 String charityId, String accountId) {
		super();
		this.amount = amount;
		this.charityId = charityId;
		this.accountId = accountId;
		this.dayOfMonth = dayOfMonth;
	}

	@Override
	public void onAdded() {}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	public void onRun() throws Throwable {
		// Only the most recently created job of this kind does any work
		if (instances.get() != 0 && this.jobId != instances.get()) return;
		this.retryCount++;

		try {
			// Each limit is 120 seconds; a slower reply ends in the timeout catch.
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(120L, TimeUnit.SECONDS)
					.writeTimeout(120L, TimeUnit.SECONDS)
					.readTimeout(120L, TimeUnit.SECONDS)
					.build();

			SharedPreferences prefs = getApplicationContext()
					.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
			prefs.getString(AppConstants.DEVICE_ID, "");

			MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
			String url = AppConstants.BASE_URL + AppConstants.POST_RECURRING_DONATIONS_MT;

			JSONObject requestBody = new JSONObject();
			requestBody.put("charityId", this.charityId);
			// amount is written as a JSON number; the other three values as strings.
			requestBody.put("amount", this.amount);
			requestBody.put("dayOfMonth", this.dayOfMonth);
			requestBody.put("accountId", this.accountId);

			// Only the whole JSON text is encrypted, not each field.
			RequestBody body = RequestBody.create(mediaType,
					CryptoUtils.encrypt(requestBody.toString()));
			Request request = new Request.Builder()
					.addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
					.post(body)
					.url(url).build();

			String responseBody = CryptoUtils.decrypt(
					client.newCall(request).execute().body().string());

			if (responseBody == null) {
				EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
				return;
			}
			// Checked on the decrypted text before parsing, so this notice need not be valid JSON.
			if (responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
				EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
				return;
			}

			try {
				JSONObject json = new JSONObject(responseBody);
				// For example, {"status":"failed","message":"Insufficient balance"} posts ERROR
				// with that message, while {"status":"failed"} posts ERROR with null.
				if (json.has("status") && json.getString("status")
						.equalsIgnoreCase(AppConstants.SUCCESS)) {
					EventBus.getDefault().post(new DualValue(AppConstants.SUCCESS, null));
				} else if (json.has("message") && !json.isNull("message")) {
					EventBus.getDefault().post(new DualValue(AppConstants.ERROR, json.getString("message")));
				} else {
					EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
				}
			} catch (Exception e) {
				e.printStackTrace();
				EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// Timeouts post the same ERROR label as any other failure, so subscribers cannot tell
			// them apart.
			EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
		}
	}

	@Override
	protected RetryConstraint
	shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		// onRun catches Exception itself, so only throwables outside that type reach here.
		return null;
	}
}
