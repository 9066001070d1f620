/*
 * Submits a marketplace checkout for a cart, with payment source, delivery address, authorization
 * token and order id, and reports only SUCCESS or ERROR to EventBus subscribers as a LabelValue2.
 * The values go into one JSON object whose text is encrypted as a whole and POSTed with the stored
 * access token in the authorization header. The decrypted reply yields SUCCESS when its status
 * matches the SUCCESS constant ignoring case; every other caught outcome, including timeouts,
 * yields ERROR, with the server's message only when the reply has a non-null one. A job superseded
 * by a newer instance of this class posts nothing.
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
import app.events.LabelValue2;
import org.greenrobot.eventbus.EventBus;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MarketplaceCheckoutJob extends BaseJob {

	private static final String TAG =  "MarketplaceCheckoutJob";
	private static final AtomicInteger instances = new AtomicInteger(0);
	/**
	 * The counter is static per class, so a checkout job yields only to a newer checkout job, not
	 * to jobs of other classes.
	 */
	private final int jobId = instances.incrementAndGet();

	private final String password;
	private final String cartId;
	private final String paymentSourceId;
	private final String deliveryAddressId;
	private final String authorizationToken;
	private final String orderId;

	private int retryCount;

	public MarketplaceCheckoutJob(String password, String cartId,
								  String paymentSourceId, String deliveryAddressId,
								  String authorizationToken, String orderId) {
		super();
		this.password = password;
		this.cartId = cartId;
		this.paymentSourceId = paymentSourceId;
		this.deliveryAddressId = deliveryAddressId;
		this.authorizationToken = authorizationToken;
		this.orderId = orderId;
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
			// Each limit is 120 seconds; a slower reply ends in the timeout catch below.
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(120L, TimeUnit.SECONDS)
					.writeTimeout(120L, TimeUnit.SECONDS)
					.readTimeout(120L, TimeUnit.SECONDS)
					.build();

			SharedPreferences prefs = getApplicationContext()
					.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
			prefs.getString(AppConstants.DEVICE_ID, "");

			MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
			String url = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_CHECKOUT;

			JSONObject requestBody = new JSONObject();
			// Unlike the points purchase, fields are not encrypted one by one; only the finished
			// JSON text is.
			requestBody.put("userEnteredPassword", this.password);
			requestBody.put("cartId", this.cartId);
			requestBody.put("paymentSourceId", this.paymentSourceId);
			requestBody.put("deliveryAddressId", this.deliveryAddressId);
			// The caller's authorization token travels in the body, separate from the stored
			// access token sent in the header.
			requestBody.put("authorizationToken", this.authorizationToken);
			requestBody.put("orderId", this.orderId);

			RequestBody body = RequestBody.create(mediaType,
					CryptoUtils.encrypt(requestBody.toString()));
			Request request = new Request.Builder()
					.addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
					.post(body)
					.url(url).build();

			String responseBody = CryptoUtils.decrypt(
					client.newCall(request).execute().body().string());

			if (responseBody == null) {
				EventBus.getDefault().post(new LabelValue2(AppConstants.ERROR, null));
				return;
			}
			// Checked on the decrypted text before parsing, so this notice need not be valid JSON.
			if (responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
				EventBus.getDefault().post(new LabelValue2(AppConstants.ERROR, null));
				return;
			}

			try {
				JSONObject json = new JSONObject(responseBody);
				// For example, {"status":"failed","message":"Card declined"} posts ERROR with
				// "Card declined", and {"status":"failed"} posts ERROR with null.
				if (json.has("status") && json.getString("status")
						.equalsIgnoreCase(AppConstants.SUCCESS)) {
					EventBus.getDefault().post(new LabelValue2(AppConstants.SUCCESS, null));
				} else if (json.has("message") && !json.isNull("message")) {
					EventBus.getDefault().post(new LabelValue2(AppConstants.ERROR, json.getString("message")));
				} else {
					EventBus.getDefault().post(new LabelValue2(AppConstants.ERROR, null));
				}
			} catch (Exception e) {
				e.printStackTrace();
				EventBus.getDefault().post(new LabelValue2(AppConstants.ERROR, null));
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// Timeouts post the same ERROR label as other failures here, so subscribers cannot
			// tell them apart.
			EventBus.getDefault().post(new LabelValue2(AppConstants.ERROR, null));
		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new LabelValue2(AppConstants.ERROR, null));
		}
	}

	@Override
	protected RetryConstraint
	shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		// onRun catches Exception itself, so only throwables outside that type reach here.
		return null;
	}
}
