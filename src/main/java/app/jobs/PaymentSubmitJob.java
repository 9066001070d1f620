/*
 * Sends one payment to a list of beneficiaries and posts a GroupedResult on EventBus holding a
 * label, the beneficiaries the server accepted, those it rejected, and a message. onRun builds a
 * JSON body from the constructor values, the stored device id and the parsed beneficiary array,
 * encrypts the text as a whole and POSTs it. A successful reply is split into two lists of
 * Beneficiary objects; other outcomes post empty lists with a label from the reply's status,
 * ERROR, FAILED, INVALID_TOKEN or a timeout label. When the reply reports an invalid token, the
 * job tries a token refresh and, if it succeeds, runs itself again within the same call.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.GroupedResult;
import app.model.Beneficiary;
import org.greenrobot.eventbus.EventBus;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PaymentSubmitJob extends BaseJob {

	private static final String TAG =  "PaymentSubmitJob";
	private static final AtomicInteger instances = new AtomicInteger(0);
	private final int jobId = instances.incrementAndGet();

	private final String password;
	private final String threeDsValue;
	private final int cardId;
	private final double amount;
	private final String extra;
	private final String beneficiariesJson;
	private final int exchangeRateId;
	private final String orderId;
	private final int donationId;
	private final int category;

	private int retryCount;

	public PaymentSubmitJob(String password, String threeDsValue, int cardId,
							double amount, String extra, String beneficiariesJson,
							int exchangeRateId, String orderId, int donationId, int category) {
		super();
		this.password = password;
		this.threeDsValue = threeDsValue;
		this.cardId = cardId;
		this.amount = amount;
		this.extra = extra;
		this.beneficiariesJson = beneficiariesJson;
		this.exchangeRateId = exchangeRateId;
		this.orderId = orderId;
		this.donationId = donationId;
		this.category = category;
	}

	@Override
	public void onAdded() {}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	public void onRun() throws Throwable {
		// Only the most recently created job of this kind does any work
		if (instances.get() != 0 && this.jobId != instances.get()) return;
		// The count only grows, which bounds the token rerun below to at most one: the first run
		// sets it to 1, the rerun to 2, and a second invalid-token reply then fails the check.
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
			String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");

			MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
			String url = AppConstants.BASE_URL + AppConstants.POST_SMH_PAY_LINK_SEND;

			JSONObject requestBody = new JSONObject();
			requestBody.put("userEnteredPassword", this.password);
			requestBody.put("deviceUuid", deviceId);
			requestBody.put("three_ds_value", this.threeDsValue);
			requestBody.put("card_id", this.cardId);
			requestBody.put("total_amount", this.amount);
			// This key always carries an empty string; the access token goes only in the header.
			requestBody.put("authorization", "");
			// beneficiariesJson must be JSON array text; it is parsed while the body is built, so
			// malformed text throws before any request and the outer catch posts ERROR.
			requestBody.put("beneficiaries", new JSONArray(this.beneficiariesJson));
			requestBody.put("exchangeRateId", this.exchangeRateId);
			requestBody.put("orderId", this.orderId);
			requestBody.put("category", this.category);
			requestBody.put("donationId", this.donationId);

			RequestBody body = RequestBody.create(mediaType,
					CryptoUtils.encrypt(requestBody.toString()));
			Request request = new Request.Builder()
					.addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
					.post(body)
					.url(url).build();

			String responseBody = CryptoUtils.decrypt(
					client.newCall(request).execute().body().string());

			if (responseBody != null) {
				if (responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
					EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,
							new ArrayList(), new ArrayList(), false, ""));
					return;
				}
				try {
					JSONObject json = new JSONObject(responseBody);
					// msg falls back to an empty string, so every GroupedResult below carries a
					// non-null message.
					String msg = json.has("message") && !json.isNull("message")
							? json.getString("message") : "";

					if (json.has("status") && json.getString("status")
							.equalsIgnoreCase(AppConstants.SUCCESS)) {
						// data must hold both arrays; if either is missing the inner catch posts
						// ERROR with empty lists. With two accepted and one rejected entry, the
						// lists get sizes 2 and 1.
						JSONObject data = json.getJSONObject("data");
						JSONArray successArr = data.getJSONArray("successBeneficiaryResponseDTOList");
						JSONArray failedArr = data.getJSONArray("failedBeneficiaryResponseDTOList");

						ArrayList<Beneficiary> successList = new ArrayList<>();
						ArrayList<Beneficiary> failedList = new ArrayList<>();

						for (int i = 0; i < successArr.length(); i++) {
							// Entries are parsed in server order into new Beneficiary objects,
							// keeping what parseJson returns.
							successList.add(new Beneficiary().parseJson(successArr.getJSONObject(i)));
						}
						for (int i = 0; i < failedArr.length(); i++) {
							failedList.add(new Beneficiary().parseJson(failedArr.getJSONObject(i)));
						}
						EventBus.getDefault().post(new GroupedResult(AppConstants.SUCCESS,
								successList, failedList, false, msg));

					} else if (json.has("status") && !json.isNull("status")) {
						// A non-success status is passed through as the label, so subscribers can
						// see server values beyond the constants; the text comes from msg either
						// way.
						if (json.has("message") && !json.isNull("message")) {
							EventBus.getDefault().post(new GroupedResult(json.getString("status"),
									new ArrayList(), new ArrayList(), false, msg));
						} else {
							EventBus.getDefault().post(new GroupedResult(json.getString("status"),
									new ArrayList(), new ArrayList(), false, msg));
						}
					} else if (json.has("message") && json.getString("message") != null) {
						// Reached only when status is absent or null; a message alone means ERROR.
						EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,
								new ArrayList(), new ArrayList(), false, msg));
					} else if (json.has("error") && json.getString("error")
							.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
						// Run again once if the access token could be refreshed
						if (this.retryCount < 2) {
							// This branch comes after the status and message checks, so an
							// invalid-token reply that also has either key is reported earlier and
							// never triggers a refresh. The refresh must return non-null with a
							// status matching SUCCESS, or INVALID_TOKEN is posted.
							AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
							if (refreshResult != null &&
									refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
								// The rerun reads the access token from preferences anew and posts
								// its own result; returning here keeps this call from posting a
								// second one. If a newer job of this class was built meanwhile,
								// the rerun stops at the newest-job check and nothing is posted.
								onRun();
								return;
							}
							EventBus.getDefault().post(new GroupedResult(AppConstants.INVALID_TOKEN,
									new ArrayList(), new ArrayList(), false, msg));
						} else {
							// A second invalid-token reply in the same job is labelled ERROR, not
							// INVALID_TOKEN.
							EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,
									new ArrayList(), new ArrayList(), false, msg));
						}
					} else {
						// A reply with no status, no message and no invalid-token error is
						// labelled FAILED, unlike the other jobs, which use ERROR.
						EventBus.getDefault().post(new GroupedResult(AppConstants.FAILED,
								new ArrayList(), new ArrayList(), false, msg));
					}

				} catch (Exception e) {
					e.printStackTrace();
					EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,
							new ArrayList(), new ArrayList(), false, ""));
				}
			} else {
				// A null decrypted reply yields ERROR with empty lists and an empty message.
				EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,
						new ArrayList(), new ArrayList(), false, ""));
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// Timeouts get their own label so subscribers can tell them apart from other failures;
			// this catch must precede the general Exception catch.
			EventBus.getDefault().post(new GroupedResult("mcash_account_validation_timeout",
					new ArrayList(), new ArrayList(), false, ""));
		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,
					new ArrayList(), new ArrayList(), false, ""));
		}
	}

	@Override
	protected RetryConstraint
	shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		return null;
	}
}
