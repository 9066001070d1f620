/*
 * Submits an insurance payment as a background job. The constructor parses the amount and
 * insurance type up front. onRun builds a JSON body in which each personal field, threeDSecureId
 * and the password are encrypted separately, while amount, insuranceType and displayAmount stay
 * plain. The body is sent with PUT and the stored access token, and the reply becomes an Article
 * event on the default EventBus. Only the newest instance sends, and failures, timeouts included,
 * are reported as events rather than thrown.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.Article;
import app.model.ApiError;
import app.model.PaymentCard;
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

public class InsurancePaymentJob extends BaseJob {

	/**
	 * Each constructor takes the next value as its instanceId, and onRun compares against the
	 * current value to skip jobs that a newer one has superseded.
	 */
	private static final AtomicInteger instanceCounter = new AtomicInteger(0);
	private static final String TAG = "InsurancePaymentJob";
	private int retryCount;
	private final int instanceId;

	private final double amount;
	private final String reference;
	private final int insuranceType;
	private final String threeDSecureId;
	private final String title;
	private final String initials;
	private final String nic;
	private final String fullName;
	private final String address1;
	private final String address2;
	private final String address3;
	private final String city;
	private final String mobile;
	private final String email;
	private final String dateOfBirth;
	private final String occupation;
	private final String password;
	private final String confirmation;
	private final double displayAmount;

	public InsurancePaymentJob(String amount, PaymentCard paymentCard, String insurenceTypeId,
							   String threeDSecureId, String title, String initials, String fullName,
							   String nic, String address1,
							   String address2, String address3,
							   String city, String mobile, String email,
							   String dateOfBirth, String occupation,
							   String password,
							   String confirmation, double displayAmount) {
		super();
		this.instanceId = instanceCounter.incrementAndGet();
		// Because parsing happens here, a malformed amount or type id throws NumberFormatException
		// from the constructor, so no job object is created.
		this.amount = Double.parseDouble(amount);
		// The reference is fixed at "0" and is echoed back in the event posted for a reply that
		// has a status.
		this.reference = "0";
		this.insuranceType = Integer.parseInt(insurenceTypeId);
		this.threeDSecureId = threeDSecureId;
		this.title = title;
		this.initials = initials;
		this.fullName = fullName;
		this.nic = nic;
		this.address1 = address1;
		this.address2 = address2;
		this.address3 = address3;
		this.city = city;
		this.mobile = mobile;
		this.email = email;
		this.dateOfBirth = dateOfBirth;
		this.occupation = occupation;
		this.password = password;
		this.confirmation = confirmation;
		this.displayAmount = displayAmount;

	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {

		// only the most recently created job of this type proceeds
		if (InsurancePaymentJob.instanceCounter.get() != 0 && instanceId != InsurancePaymentJob.instanceCounter.get()) {
			// Reached when a newer InsurancePaymentJob exists; for example, job 5 returns here
			// once job 6 has been created, and it posts nothing.
			return;
		}

		retryCount++;

		try {

			final OkHttpClient client = new OkHttpClient.Builder()
					.readTimeout(60L, TimeUnit.SECONDS)
					.writeTimeout(60L, TimeUnit.SECONDS)
					.connectTimeout(60L, TimeUnit.SECONDS)
					.build();

			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
			sharedPreferences.getString(AppConstants.DEVICE_ID, "");

			MediaType JSON = MediaType.parse("application/json; charset=utf-8");

			////// encrypting data
			System.currentTimeMillis();
			CryptoUtils.encrypt(reference);
			String encryptedthreeDSecureId = CryptoUtils.encrypt(threeDSecureId);
			String encryptedPassword = CryptoUtils.encrypt(password);

			String requestUrl = AppConstants.BASE_URL + AppConstants.INAPP_TRANSACTION_PAY_INSURANCE_PA;

			JSONObject jsonRequest = new JSONObject();
			// An exception from put or encrypt stops filling at that field, but the request is
			// still sent with the fields added so far.
			try {
				jsonRequest.put("amount", amount);
				jsonRequest.put("insuranceType", insuranceType);
				jsonRequest.put("threeDSecureId", encryptedthreeDSecureId);
				jsonRequest.put("title", CryptoUtils.encrypt(title));
				jsonRequest.put("initials", CryptoUtils.encrypt(initials));
				jsonRequest.put("fullName", CryptoUtils.encrypt(fullName));
				jsonRequest.put("nic", CryptoUtils.encrypt(nic));
				jsonRequest.put("address1", CryptoUtils.encrypt(address1));
				jsonRequest.put("address2", CryptoUtils.encrypt(address2));
				jsonRequest.put("address3", CryptoUtils.encrypt(address3));
				jsonRequest.put("city", CryptoUtils.encrypt(city));
				jsonRequest.put("mobile", CryptoUtils.encrypt(mobile));
				jsonRequest.put("email", CryptoUtils.encrypt(email));
				jsonRequest.put("dateOfBirth", CryptoUtils.encrypt(dateOfBirth));
				jsonRequest.put("occupation", CryptoUtils.encrypt(occupation));
				jsonRequest.put("userEnteredPassword", encryptedPassword);
				jsonRequest.put("displayAmount", displayAmount);
			} catch (Exception ee) {
			}


			// Unlike the jobs that encrypt their whole body as text/plain, this body is JSON with
			// encryption applied field by field.
			RequestBody requestBody = RequestBody.create(JSON, jsonRequest.toString());

			Request request = new Request.Builder()
					.addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
					.put(requestBody)
					.url(requestUrl)
					.build();
			String responseString = client.newCall(request).execute().body().string();

			if (responseString == null) {
				EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
				return;
			} else if (responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
				// A TEMPORARILY_UNAVAILABLE marker anywhere in the reply is reported as plain
				// ERROR with no ApiError.
				EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
				return;
			}

			try {

				JSONObject responseObj = new JSONObject(responseString);

				// With a status key present, the server's status is passed through unchanged. If
				// data.code, data.message or data.shouldSaveContact is missing, getString or
				// getBoolean throws, and the catch below posts ERROR with null.
				if (responseObj.has("status")) {
					String status = responseObj.getString("status");

					JSONObject jsonObject = responseObj.getJSONObject("data");
					String code = jsonObject.getString("code");
					String message = jsonObject.getString("message");
					boolean shouldSaveContact = jsonObject.getBoolean("shouldSaveContact");

					ApiError apiError = new ApiError();
					apiError.setCode(code);
					apiError.setMessage(message);

					// The amount is turned into text by concatenation, so 1500.0 becomes "1500.0".
					// It travels with the fixed reference and shouldSaveContact; the other strings
					// are empty and the last flag is false.
					EventBus.getDefault().post(new Article(status, apiError, amount + "", "", "", reference, "", "", shouldSaveContact, false));

				} else {

					// Even without a status key, the reply must carry data.code and data.message,
					// which are wrapped in an ApiError and sent under ERROR.
					JSONObject jsonObject = responseObj.getJSONObject("data");
					String code = jsonObject.getString("code");
					String message = jsonObject.getString("message");

					ApiError apiError = new ApiError();
					apiError.setCode(code);
					apiError.setMessage(message);


					EventBus.getDefault().post(new Article(AppConstants.ERROR, apiError));
				}

			} catch (Exception e) {
				e.printStackTrace();
				EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
			}


		} catch (SocketTimeoutException e) {
			// This clause must come before the general Exception clause, which would otherwise
			// absorb it. It gives timeouts on any of the 60-second limits their own status string,
			// so subscribers can tell them apart from other failures.
			e.printStackTrace();
			EventBus.getDefault().post(new Article("mcash_account_validation_timeout", null));
		} catch (Exception ex) {
			ex.printStackTrace();
			EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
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
