/*
 * Submits a refunded-insurance payment. The constructor parses the amount and insurance type and
 * stores the applicant's details. onRun encrypts each text field, sends everything as a JSON body
 * in a PUT with the stored access token, and reads the plain JSON reply. A reply with a status key
 * yields an Article event with that status, an ApiError from the data object's code and message,
 * the amount, the fixed fee and the shouldSaveContact flag. Other replies, parse errors and
 * outages post ERROR, and a socket timeout posts its own status string.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.Article;
import app.model.ApiError;
import app.model.PaymentCard;

public class RefundedInsurancePayJob extends BaseJob {

    private static final String TAG = "RefundedInsurancePayJob";
    /**
     * Shared by all instances and incremented per construction, so only the newest job's id
     * matches it when onRun starts.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int instanceId;
    private int attempts;
	private final double amount;
    /**
     * Always set to "0" by the constructor rather than taken from the caller, and echoed back to
     * subscribers in the success event.
     */
    private final String fee;
	private final int insuranceType;
	private final String threeDSecureId;
	private final String title;
	private final String initials;
	private final String fullName;
	private final String nic;
	private final String address1;
	private final String address2;
	private final String address3;
	private final String city;
	private final String mobile;
	private final String email;
	private final String dateOfBirth;
	private final String occupation;
	private final String password;
	private final String extraField;
	
	/**
	 * Sent in the payload as a separate number next to amount; the constructor does not derive one
	 * from the other.
	 */
	private final double displayAmount;

    public RefundedInsurancePayJob(
            String amount, PaymentCard paymentCard, String insuranceType, String threeDSecureId, String title, String initials, String fullName, String nic,
            String address1, String address2, String address3, String city, String mobile, String email, String dateOfBirth,
			String occupation, String password, String extraField, double displayAmount) {
        super();
        instanceId = jobCounter.incrementAndGet();
        // Parsing happens at construction, so a malformed amount or insurance type throws
        // NumberFormatException before the job can be queued. For example, "1500" is stored as
        // 1500.0 and "2" as 2.
        this.amount = Double.parseDouble(amount);
        this.fee = "0";
        this.insuranceType = Integer.parseInt(insuranceType);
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
        this.extraField = extraField;
        this.displayAmount = displayAmount;

    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        // An older instance returns here without posting any event, even though the newer one may
        // carry different payment details.
        if (jobCounter.get() != 0 && instanceId != jobCounter.get()) return;
        attempts++;
        try{
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
	
			String uniqueID = sharedPreferences.getString(AppConstants.DEVICE_ID, "");

			okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");
			
			long time = System.currentTimeMillis();

            String fee = CryptoUtils.encrypt(this.fee);
			String encodedThreeDSecureId  = CryptoUtils.encrypt(threeDSecureId);			
			String encodedPassword = CryptoUtils.encrypt(password);

            String url = AppConstants.BASE_URL + AppConstants.POST_ACCOUNT_REFUNDED_INSURANCE_PA_PAY;

            final JSONObject payLoad = new JSONObject();
			
            // amount, insuranceType and displayAmount go in as JSON numbers. Every text field is
            // encrypted one by one, so field names travel in clear and only the values are cipher
            // text.
            try{
                payLoad.put("amount", amount);
                payLoad.put("insuranceType", insuranceType);
				payLoad.put("threeDSecureId", encodedThreeDSecureId);
                payLoad.put("title", CryptoUtils.encrypt(title));
                payLoad.put("initials", CryptoUtils.encrypt(initials));
                payLoad.put("fullName", CryptoUtils.encrypt(fullName));
                payLoad.put("nic", CryptoUtils.encrypt(nic));
                payLoad.put("address1", CryptoUtils.encrypt(address1));
                payLoad.put("address2", CryptoUtils.encrypt(address2));
                payLoad.put("address3", CryptoUtils.encrypt(address3));
                payLoad.put("city", CryptoUtils.encrypt(city));
                payLoad.put("mobile", CryptoUtils.encrypt(mobile));
                payLoad.put("email", CryptoUtils.encrypt(email));
                payLoad.put("dateOfBirth", CryptoUtils.encrypt(dateOfBirth));
                payLoad.put("occupation", CryptoUtils.encrypt(occupation));
				payLoad.put("userEnteredPassword", encodedPassword);
				payLoad.put("displayAmount", displayAmount);
            }catch(Exception ex){

            }

            // The payload is serialised once and sent as JSON text with a UTF-8 charset.
            okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(mediaType, payLoad.toString());

            // This request is a PUT, and unlike the list jobs, its reply is not passed through
            // CryptoUtils.decrypt.
            String responseBody = client.newCall(new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(requestBody)
                    .url(url)
                    .build()).execute().body().string();

            // A null body or one containing the outage marker falls through to the plain ERROR at
            // the end, so this job never posts TEMPORARILY_UNAVAILABLE.
            if(responseBody != null && !responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                try{
                    JSONObject rootObj = new JSONObject(responseBody);

                    // Only the presence of status is tested, not its value, so a reply with any
                    // status is forwarded with that status. data must hold code, message and
                    // shouldSaveContact, or the inner catch posts ERROR.
                    if(rootObj.has("status")){
                        String statusCode = rootObj.getString("status");
                        JSONObject obj = rootObj.getJSONObject("data");

                        String code = obj.getString("code");
                        String message = obj.getString("message");
						boolean shouldSaveContact = obj.getBoolean("shouldSaveContact");
                        ApiError apiError = new ApiError();
                        apiError.setCode(code);
                        apiError.setMessage(message);
                        // amount+"" uses Double's text form, so 1500.0 is passed as "1500.0".
                        // this.fee is the plain "0", not an encrypted value.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new Article(statusCode, apiError, amount+"", "", "", this.fee, "", "", shouldSaveContact, Boolean.FALSE));
                        return;
                    }else{
                        // Without a status key, the data object's code and message still reach
                        // subscribers, inside an ERROR event.
                        JSONObject obj = rootObj.getJSONObject("data");
                        String code = obj.getString("code");
                        String message = obj.getString("message");
                        ApiError apiError = new ApiError();
                        apiError.setCode(code);
                        apiError.setMessage(message);
                        org.greenrobot.eventbus.EventBus.getDefault().post(new Article(AppConstants.ERROR, apiError));
                        return;
                    }

                } catch (Exception e){
                    e.printStackTrace();
                    // Any JSON error while reading the reply, including a missing data object,
                    // posts ERROR with no ApiError.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
                    return;
                }
            }
            org.greenrobot.eventbus.EventBus.getDefault().post(new Article(AppConstants.ERROR, null));


        }catch (SocketTimeoutException e){
            e.printStackTrace();
            // This catch must come before the general Exception catch, because Java rejects a
            // catch for a subclass placed after its superclass. It reports a timeout status
            // distinct from ERROR.
            org.greenrobot.eventbus.EventBus.getDefault().post(new Article("mcash_account_validation_timeout", null));
        }
        catch (Exception e){
            e.printStackTrace();
            // Every other failure, such as an encryption error or a network error other than a
            // timeout, posts ERROR with no ApiError.
            org.greenrobot.eventbus.EventBus.getDefault().post(new Article(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // All Exceptions are handled inside onRun, so only non-Exception throwables reach this
        // hook.
        return null;
    }
}
