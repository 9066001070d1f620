/*
 * Sends a points purchase for a card to the server and reports the outcome to EventBus subscribers
 * as a CodedLabelCount, never through a return value or a thrown exception. onRun reads the device
 * id and access token from private shared preferences, encrypts each field and then the whole JSON
 * text again, and sends it with PUT. The decrypted reply becomes a label: the server's status when
 * one is given, a timeout label for socket timeouts, and ERROR for the other caught failures. A
 * job superseded by a newer instance returns without posting anything.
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
import app.events.CodedLabelCount;
import app.model.ApiError;
import org.greenrobot.eventbus.EventBus;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class BuyPointsJob extends BaseJob {

	private static final String TAG =  "BuyPointsJob";
	/**
	 * Shared by every instance of this class; each constructor call increments it, so once any job
	 * exists it holds the newest job's id and is at least 1.
	 */
	private static final AtomicInteger instances = new AtomicInteger(0);
	/**
	 * The first job built gets 1 and the second 2; if job 1 runs after job 2 was built, 1 != 2 and
	 * it returns before sending a request.
	 */
	private final int jobId = instances.incrementAndGet();

	private final String amount;
	private final String cardId;
	private final String password;
	private final String threeDSecureId;

	private int retryCount;

	public BuyPointsJob(String amount, String cardId, String password, String threeDSecureId) {
		super();
		this.amount = amount;
		this.cardId = cardId;
		this.password = password;
		this.threeDSecureId = threeDSecureId;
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
			// A new client is built on each run with 60-second connect, write and read limits;
			// exceeding one raises SocketTimeoutException, caught below.
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(60L, TimeUnit.SECONDS)
					.writeTimeout(60L, TimeUnit.SECONDS)
					.readTimeout(60L, TimeUnit.SECONDS)
					.build();

			SharedPreferences prefs = getApplicationContext()
					.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
			// A missing device id becomes an empty string, which is still encrypted and sent; the
			// access token is read the same way for the header.
			String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");

			MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
			// A null 3-D Secure id is replaced so the key is still present in the body.
			String secureId = this.threeDSecureId != null ? this.threeDSecureId : "";

			JSONObject requestBody = new JSONObject();
			// Each value is encrypted on its own here, and the finished JSON text is encrypted
			// once more below, so these fields carry two layers.
			requestBody.put("cardId", CryptoUtils.encrypt(this.cardId));
			requestBody.put("amount", CryptoUtils.encrypt(this.amount));
			requestBody.put("userEnteredPassword", CryptoUtils.encrypt(this.password));
			requestBody.put("deviceUuid", CryptoUtils.encrypt(deviceId));
			requestBody.put("threeDSecureId", CryptoUtils.encrypt(secureId));

			String url = AppConstants.BASE_URL + AppConstants.CARGILLS_CARD_BUY_POINTS;
			RequestBody body = RequestBody.create(mediaType,
					CryptoUtils.encrypt(requestBody.toString()));
			Request request = new Request.Builder()
					.addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
					.put(body)
					.url(url).build();

			String responseBody = CryptoUtils.decrypt(
					client.newCall(request).execute().body().string());
			if (responseBody == null) {
				EventBus.getDefault().post(new CodedLabelCount(AppConstants.ERROR, null, 0));
				return;
			}
			// A substring match on the decrypted text before parsing, so an unavailable notice
			// that is not valid JSON still yields ERROR.
			if (responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

				EventBus.getDefault().post(new CodedLabelCount(AppConstants.ERROR, null, 0));
			} else {
				try {
					JSONObject json = new JSONObject(responseBody);
					// With a status key, data must hold code, message and a boolean
					// shouldSaveContact; if any is missing or mistyped the get call throws and the
					// inner catch posts ERROR with no message.
					if (json.has("status")) {
						String status = json.getString("status");
						JSONObject data = json.getJSONObject("data");
						String code = data.getString("code");
						String message = data.getString("message");
						data.getBoolean("shouldSaveContact");

						ApiError apiError = new ApiError();
						apiError.setCode(code);
						apiError.setMessage(message);

						// The server's own status string is the label, so subscribers may see
						// values other than the constants this job posts.
						EventBus.getDefault().post(new CodedLabelCount(status, message, 0));
					} else {
						// Without a status the reply is reported as ERROR carrying data's message;
						// a reply lacking data, code or message reaches the inner catch.
						JSONObject data = json.getJSONObject("data");
						String code = data.getString("code");
						String message = data.getString("message");

						ApiError apiError = new ApiError();
						apiError.setCode(code);
						apiError.setMessage(message);

						EventBus.getDefault().post(new CodedLabelCount(AppConstants.ERROR, message, 0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					EventBus.getDefault().post(new CodedLabelCount(AppConstants.ERROR, null, 0));
				}
			}
		} catch (SocketTimeoutException e) {
			// This catch must stay before the general Exception catch, since Java rejects catching
			// a subclass after its superclass.
			e.printStackTrace();
			EventBus.getDefault().post(new CodedLabelCount("mcash_account_validation_timeout", null, 0));
		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new CodedLabelCount(AppConstants.ERROR, null, 0));
		}
	}

	@Override
	protected RetryConstraint
	shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		return null;
	}
}
