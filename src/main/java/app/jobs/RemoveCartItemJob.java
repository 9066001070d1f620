/*
 * Removes one item from the marketplace cart as a background job. The constructor records itself
 * as the latest job for its cart item, and onRun returns early unless that is still true. It then
 * POSTs an encrypted empty JSON body to a URL that carries the item id, decrypts the reply and
 * posts a CartItemResultEvent on the default EventBus. An invalid-token reply triggers one token
 * refresh and a re-run of onRun. Every outcome, timeouts and exceptions included, ends as an
 * event.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.CartItemResultEvent;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class RemoveCartItemJob extends BaseJob {

	private static final AtomicInteger instanceCounter = new AtomicInteger(0);
	/**
	 * Maps each cart item id to the instanceId of the job most recently created for it. Jobs for
	 * different items therefore never skip one another, unlike the single counter gate in the
	 * other jobs.
	 */
	private static final ConcurrentHashMap<Long, Integer> latestInstanceByItem = new ConcurrentHashMap<>();
	private static final String TAG = "RemoveCartItemJob";
	private int retryCount;
	private final int instanceId;

	private long cartItemId;

	public RemoveCartItemJob(long cartItemId) {
		super();
		this.instanceId = instanceCounter.incrementAndGet();
		this.cartItemId = cartItemId;
		// Because this is written in the constructor, creating a second job for the same item
		// makes the first one skip when it runs.
		latestInstanceByItem.put(cartItemId, this.instanceId);
	}

	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {

		// only the most recently created job for this cart item proceeds
		Integer latestInstanceId = latestInstanceByItem.get(cartItemId);
		// The Integer unboxes for this comparison. For example, jobs 7 and 9 for item 42 leave 9
		// in the map, so job 7 returns without posting.
		if (latestInstanceId != null && latestInstanceId != instanceId) {
			return;
		}

		retryCount++;

		try {
			// The limits here are 120 seconds, twice the 60 used by the other jobs.
			final OkHttpClient client = new OkHttpClient.Builder()
					.readTimeout(120L, TimeUnit.SECONDS)
					.writeTimeout(120L, TimeUnit.SECONDS)
					.connectTimeout(120L, TimeUnit.SECONDS)
					.build();

			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
			sharedPreferences.getString(AppConstants.DEVICE_ID, "");

			MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
			String requestUrl = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_CONSUMER_REMOVE_ITEM_PRODUCT_FROM_CART;
			// The item id is inserted as decimal text wherever the {cart_item_id} placeholder
			// appears, so id 42 becomes "42".
			requestUrl = requestUrl.replace("{cart_item_id}",cartItemId+"");

			JSONObject jsonRequest = new JSONObject();
			// No fields are added, so the body is the encryption of the empty object text "{}".
			RequestBody requestBody = RequestBody.create(mediaType, CryptoUtils.encrypt(jsonRequest.toString()));

			Request request = new Request.Builder()
					.addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
					.post(requestBody)
					.url(requestUrl)
					.build();

			String responseString  = client.newCall(request).execute().body().string();
			responseString = CryptoUtils.decrypt(responseString);

			// An empty decrypted reply is treated like a null one and posts ERROR.
			if (responseString == null || responseString.equalsIgnoreCase("")) {
				EventBus.getDefault().post(new CartItemResultEvent(AppConstants.ERROR, null, 0, ""));
				return;
			} else if (responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
				EventBus.getDefault().post(new CartItemResultEvent(AppConstants.ERROR, null, 0, ""));
				return;
			}

			try {

				JSONObject jsonObject = new JSONObject(responseString);
				// Order matters here. A reply with a message key posts ERROR with that message
				// before the invalid-token check is reached, so a refresh happens only when no
				// message is present.
				if (jsonObject.has("status")
						&& jsonObject.getString("status")
						.equalsIgnoreCase(AppConstants.SUCCESS)) {

					// Both responseBody and responseCode are optional; they default to an empty
					// string and 0.
					String data  = "";
					if(jsonObject.has("responseBody")){
						data = jsonObject.getString("responseBody");
					}

					int responseCode = 0;
					if(jsonObject.has("responseCode")){
						responseCode = jsonObject.getInt("responseCode");
					}

					EventBus.getDefault().post(new CartItemResultEvent(AppConstants.SUCCESS, data, responseCode, ""));

				} else if (jsonObject.has("message")
						&& jsonObject.getString("message")!=null) {
					int responseCode = 0;
					if(jsonObject.has("responseCode")){
						responseCode = jsonObject.getInt("responseCode");
					}
					EventBus.getDefault().post(new CartItemResultEvent(AppConstants.ERROR, jsonObject.getString("message"), responseCode, ""));

				} else if (jsonObject.has("error")
						&& jsonObject.getString("error")
						.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

					// The first run has retryCount 1, so one refresh and re-run are attempted. The
					// re-run reaches 2, so a repeated invalid-token reply posts ERROR.
					if (retryCount < 2) {

						// refresh the token and retry once
						AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
						if (refreshResult != null && refreshResult.getStatus()
								.equalsIgnoreCase(AppConstants.SUCCESS)) {
							// The re-run rechecks the per-item gate and returns silently if a
							// newer job for the same item now exists.
							onRun();
							return;
						}

						EventBus.getDefault().post(new CartItemResultEvent(AppConstants.INVALID_TOKEN, null, 0, ""));

					} else {
						EventBus.getDefault().post(new CartItemResultEvent(AppConstants.ERROR, null, 0, ""));
					}

				}else if(jsonObject.has("data")
						&& !jsonObject.isNull("data")) {
					// Any other reply with a non-null data value posts FAILED with that value;
					// without one, FAILED is posted with null.
					EventBus.getDefault().post(new CartItemResultEvent(AppConstants.FAILED, jsonObject.getString("data"), 0, ""));

				}else {

					EventBus.getDefault().post(new CartItemResultEvent(AppConstants.FAILED, null, 0, ""));
				}

			}catch (Exception e) {
				e.printStackTrace();
				EventBus.getDefault().post(new CartItemResultEvent(AppConstants.ERROR, null, 0, ""));
			}

		} catch (SocketTimeoutException e) {
			// This clause sits before the general Exception clause and gives timeouts on the
			// 120-second limits their own status string.
			e.printStackTrace();
			EventBus.getDefault().post(new CartItemResultEvent("mcash_account_validation_timeout", null, 0, ""));

		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new CartItemResultEvent(AppConstants.ERROR, null, 0, ""));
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
