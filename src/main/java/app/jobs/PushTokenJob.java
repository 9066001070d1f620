/*
 * Registers the device's push token with the server. On a success reply it copies the user's
 * profile and feature flags from the reply into shared preferences, then posts the reply's data on
 * the default EventBus as a KeyJsonPair. onRun first returns unless this is the newest instance.
 * It then builds a JSON payload, encrypts it whole, posts it with the stored access token and
 * decrypts the reply. Preference writes go through one editor in two commits: the first saves
 * identity, loan and dashboard values, and the second saves the rest. A non-success status, or any
 * failure outside the inner guarded blocks, posts ERROR with null data.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.KeyJsonPair;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class PushTokenJob extends BaseJob {
    private static final String TAG = "PushTokenJob";

    /**
     * Counter shared by all PushTokenJob instances; only the job whose sequence matches it
     * registers the token.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet();

    private final String pushToken;
    /**
     * Kept as a field, but assigned and used only inside onRun after a success status.
     */
    private SharedPreferences.Editor prefsEditor;

    public PushTokenJob(String pushToken) {
        this.pushToken = pushToken;
    }

    @Override
    public void onAdded() {


    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job does the work
        if (instanceCounter.get() != 0 && sequence != instanceCounter.get()) {
            return;
        }
        try {
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.PUSH_TOKEN_API;
            // The body is declared text/plain because it carries the string produced by encrypting
            // the whole payload.
            final MediaType JSON = MediaType.parse("text/plain; charset=utf-8");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");
            // Root check status falls back to 0 when none has been stored, and it is sent in the
            // payload without its own encryption.
            int rootCheckStatus = prefs.getInt(AppConstants.ROOT_CHECK_STATUS, 0);
            Log.d(TAG, "pushToken: " + pushToken);
            JSONObject payload = new JSONObject();
            // pushToken and deviceUuid are each encrypted on their own, and then the whole
            // serialized payload is encrypted again before sending.
            payload.put("pushToken", CryptoUtils.encrypt(pushToken));
            payload.put("deviceType", "android");
            // appVersion is a fixed number written in the code, not read from the installed
            // package.
            payload.put("appVersion", 429);
            payload.put("deviceUuid", CryptoUtils.encrypt(deviceId));
            payload.put("model", CryptoUtils.getDeviceName());
            payload.put("rootStatus", rootCheckStatus);

            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(payload.toString()));

            Request.Builder requestBuilder = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url);

            Request request = requestBuilder.build();

            // The HTTP status code is not checked, and the body is decrypted whatever it holds. If
            // decryption yields null, the JSONObject constructor throws and the outer catch posts
            // ERROR.
            String encryptedResult = client.newCall(request).execute().body().string();
            String jsonResult = CryptoUtils.decrypt(encryptedResult);
            Log.d(TAG, "PUSH_TOKEN_API url: " + url);
            Log.d(TAG, "PUSH_TOKEN_API encryptedResult: " + encryptedResult);
            Log.d(TAG, "PUSH_TOKEN_API response length: " + (jsonResult == null ? 0 : jsonResult.length()));

            JSONObject jsonObject = new JSONObject(jsonResult);
            String status = jsonObject.getString("status");
            // data is read as an object before the status is tested, so a reply with no object
            // under data goes straight to the outer catch.
            JSONObject data = jsonObject.getJSONObject("data");

            if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                // phoneNumber and id arrive encrypted and are decrypted before storing. The data
                // object posted at the end still holds them as received.
                String userMobileNumber = CryptoUtils.decrypt(data.getString("phoneNumber"));
                String userId = CryptoUtils.decrypt(data.getString("id"));
                prefsEditor = prefs.edit();
                prefsEditor.putString(AppConstants.USER_MOBILE_NUMBER, userMobileNumber);
                prefsEditor.putString("USER_ID", userId);
                String userEmail = "";
                if (data.has("email") && !data.isNull("email"))
                    userEmail = data.getString("email");
                // These five fields and phoneNumber and id are required. If any is missing or of
                // the wrong type, the get call throws into the outer catch before the first
                // commit, so nothing from this reply is saved and ERROR is posted.
                Boolean userEmailVerified = data.getBoolean("emailVerifed");
                Boolean userEnteredPassword = data.getBoolean("userEnteredPassword");
                int userEnteredSecurityOption = data.getInt("securityOption");
                String imageUrl = data.getString("imageUrl");
                String role = data.getString("role");
                // A missing or JSON-null countryCode stores +94 rather than keeping the previous
                // value.
                if (data.has("countryCode") && !data.isNull("countryCode"))
                    prefsEditor.putString(AppConstants.COUNTRY_CODE, data.getString("countryCode"));
                else
                    prefsEditor.putString(AppConstants.COUNTRY_CODE, "+94");
                // These flags default to false when absent, so an older stored true is
                // overwritten. Only presence is tested, so a key holding JSON null makes
                // getBoolean throw into the outer catch.
                prefsEditor.putBoolean(AppConstants.SHOW_LOANS, data.has(AppConstants.SHOW_LOANS) ? data.getBoolean(AppConstants.SHOW_LOANS) : false);
                prefsEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, data.has(AppConstants.FIRST_TIME_INAPP_LOAN) ? data.getBoolean(AppConstants.FIRST_TIME_INAPP_LOAN) : false);
                prefsEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, data.has(AppConstants.SHOW_INAPP_CREDIT_LOAN) ? data.getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN) : false);
                prefsEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, data.has(AppConstants.INAPP_CREDIT_LOAN_ACTIVE) ? data.getBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE) : false);
                // Per the SharedPreferences contract, putting a null string removes the key, so
                // details from an earlier reply do not survive a reply that omits them.
                if (data.has(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS))
                    prefsEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, data.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS));
                else
                    prefsEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
                prefsEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, data.has(AppConstants.FIRST_TIME_MONEY_TRANSFER) ? data.getBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER) : false);
                // An absent or null menu list is stored as an empty string.
                if (data.has("dashboardMenuItemList") && !data.isNull("dashboardMenuItemList"))
                    prefsEditor.putString("dashboardMenuItemList", data.getString("dashboardMenuItemList"));
                else
                    prefsEditor.putString("dashboardMenuItemList", "");
                // This write is overridden later in the same edit. The unconditional putInt for
                // the same key stores the value, or 0 when the key is absent or JSON null.
                if (data.has("cardPaymentAddtionalCostReminder") && !data.isNull("cardPaymentAddtionalCostReminder")) {
                    prefsEditor.putInt("cardPaymentAddtionalCostReminder", data.getInt("cardPaymentAddtionalCostReminder"));
                }
                prefsEditor.putBoolean("hasAddedAccountToReceiveMoney", data.has("hasAddedAccountToReceiveMoney") ? data.getBoolean("hasAddedAccountToReceiveMoney") : false);
                prefsEditor.putBoolean(AppConstants.isSMHEnabled, data.has(AppConstants.isSMHEnabled) && !data.isNull(AppConstants.isSMHEnabled) ? data.getBoolean(AppConstants.isSMHEnabled) : false);
                // An absent hasPaymentMethods leaves the stored DASHBOARD_PAYMENT_METHODS_ADDED
                // value unchanged, while the flags above fall back to false.
                if (data.has("hasPaymentMethods") && !data.isNull("hasPaymentMethods")) {
                    prefsEditor.putBoolean("DASHBOARD_PAYMENT_METHODS_ADDED", data.getBoolean("hasPaymentMethods"));
                }
                prefsEditor.putInt("cardPaymentAddtionalCostReminder", data.has("cardPaymentAddtionalCostReminder") && !data.isNull("cardPaymentAddtionalCostReminder") ? data.getInt("cardPaymentAddtionalCostReminder") : 0);
                // First commit: everything staged so far is saved here. Values staged after it are
                // saved only by the final commit, so a throw between the two leaves this batch
                // saved and the rest unsaved.
                prefsEditor.commit();
                prefsEditor.putString(AppConstants.USER_IMAGE_URL, imageUrl);
                prefsEditor.putString(AppConstants.USER_ROLE, role);
                prefsEditor.putString(AppConstants.USER_EMAIL, userEmail);
                // These values were read before the first commit but are staged only now, so they
                // belong to the second batch.
                prefsEditor.putBoolean(AppConstants.USER_EMAIL_VERIFIED, userEmailVerified);
                prefsEditor.putBoolean(AppConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
                prefsEditor.putInt(AppConstants.USER_SECURITY_OPTION, userEnteredSecurityOption);
                // Its own catch keeps a paymentOptions value that is not an array from ending the
                // run, and the stored value then stays as it was.
                if (data.has("paymentOptions") && !data.isNull("paymentOptions")) {
                    try {
                        JSONArray paymentOptions = data.getJSONArray("paymentOptions");
                        prefsEditor.putString("USER_PAYMENT_OPTIONS", paymentOptions.toString());
                    } catch (Exception e) {

                    }
                }
                // name is required. getString throws when it is missing, which sends the run to
                // the outer catch after the first commit has already saved its batch.
                String name = data.getString("name");
                if (name != null)
                    prefsEditor.putString(AppConstants.USER_NAME, name);
                // Everything in this block is optional. The first value that fails to read ends
                // the block silently, the keys after it keep their old values, and the run still
                // commits and posts success. Example: a non-numeric dashboardOverlayType leaves
                // ezcashNumber, the personalized links and the job fields untouched.
                try {
                    if (data.has("showDashboardOverlay") && !data.isNull("showDashboardOverlay"))
                        prefsEditor.putBoolean("showDashboardOverlay", data.getBoolean("showDashboardOverlay"));
                    if (data.has("dashboardOverlayMessageEn") && !data.isNull("dashboardOverlayMessageEn"))
                        prefsEditor.putString("dashboardOverlayMessageEn", data.getString("dashboardOverlayMessageEn"));
                    if (data.has("dashboardOverlayMessageSi") && !data.isNull("dashboardOverlayMessageSi"))
                        prefsEditor.putString("dashboardOverlayMessageSi", data.getString("dashboardOverlayMessageSi"));
                    if (data.has("dashboardOverlayMessageTa") && !data.isNull("dashboardOverlayMessageTa"))
                        prefsEditor.putString("dashboardOverlayMessageTa", data.getString("dashboardOverlayMessageTa"));
                    if (data.has("dashboardOverlayType") && !data.isNull("dashboardOverlayType"))
                        prefsEditor.putInt("dashboardOverlayType", data.getInt("dashboardOverlayType"));
                    if (data.has("ezcashNumber") && !data.isNull("ezcashNumber"))
                        prefsEditor.putString("ezcashNumber", data.getString("ezcashNumber"));
                    // The four personalized links are removed when absent, so no link from an
                    // earlier reply outlives one that omits it. Several other keys in this block
                    // are simply left alone when absent.
                    if (data.has("personalizedCode") && !data.isNull("personalizedCode"))
                        prefsEditor.putString("personalizedCode", data.getString("personalizedCode"));
                    else
                        prefsEditor.remove("personalizedCode");
                    if (data.has("personalizedInviteLink") && !data.isNull("personalizedInviteLink"))
                        prefsEditor.putString("personalizedInviteLink", data.getString("personalizedInviteLink"));
                    else
                        prefsEditor.remove("personalizedInviteLink");
                    if (data.has("personalizedPaymentLink") && !data.isNull("personalizedPaymentLink"))
                        prefsEditor.putString("personalizedPaymentLink", data.getString("personalizedPaymentLink"));
                    else
                        prefsEditor.remove("personalizedPaymentLink");
                    if (data.has("personalizedSM2SLPaymentLink") && !data.isNull("personalizedSM2SLPaymentLink"))
                        prefsEditor.putString("personalizedSM2SLPaymentLink", data.getString("personalizedSM2SLPaymentLink"));
                    else
                        prefsEditor.remove("personalizedSM2SLPaymentLink");
                    if (data.has("insuranceAgent") && !data.isNull("insuranceAgent"))
                        prefsEditor.putBoolean("insuranceAgent", data.getBoolean("insuranceAgent"));
                    if (data.has("walletTopUpRequestEnabled") && !data.isNull("walletTopUpRequestEnabled"))
                        prefsEditor.putBoolean("walletTopUpRequestEnabled", data.getBoolean("walletTopUpRequestEnabled"));
                    if (data.has("pbUser") && !data.isNull("pbUser"))
                        prefsEditor.putBoolean("pbUser", data.getBoolean("pbUser"));
                    // These four booleans, and ewaCompanyId below, fall back to false or 0 when
                    // absent or null, overwriting earlier values.
                    prefsEditor.putBoolean("jpReloadServiceFeeEnabled", data.has("jpReloadServiceFeeEnabled") && !data.isNull("jpReloadServiceFeeEnabled") ? data.getBoolean("jpReloadServiceFeeEnabled") : false);
                    prefsEditor.putBoolean("marketplaceShopRequested", data.has("marketplaceShopRequested") && !data.isNull("marketplaceShopRequested") ? data.getBoolean("marketplaceShopRequested") : false);
                    prefsEditor.putBoolean("marketplaceShopAdded", data.has("marketplaceShopAdded") && !data.isNull("marketplaceShopAdded") ? data.getBoolean("marketplaceShopAdded") : false);
                    prefsEditor.putBoolean("freePostAvailable", data.has("freePostAvailable") && !data.isNull("freePostAvailable") ? data.getBoolean("freePostAvailable") : false);
                    if (data.has("ongoingInAppCredit") && !data.isNull("ongoingInAppCredit")) {
                        Log.d(TAG, "hasOngoingInApp: " + data.getBoolean("ongoingInAppCredit"));
                        prefsEditor.putBoolean("ongoingInAppCredit", data.getBoolean("ongoingInAppCredit"));
                    }
                    prefsEditor.putInt("ewaCompanyId", data.has("ewaCompanyId") && !data.isNull("ewaCompanyId") ? data.getInt("ewaCompanyId") : 0);
                    // An empty userJobs array resets USER_JOB_ID to 0. A missing userJobs key, or
                    // a first job without a profileJob id, leaves the stored id as it was.
                    if (data.has("userJobs") && !data.isNull("userJobs")) {
                        JSONArray jobs = data.getJSONArray("userJobs");
                        if (jobs.length() > 0) {
                            // The cast throws if the first element is not an object, and the
                            // block's catch swallows that.
                            JSONObject userJob = (JSONObject) jobs.get(0);// only the first user job is read
                            if (userJob.has("profileJob") && !userJob.isNull("profileJob")) {
                                JSONObject job = userJob.getJSONObject("profileJob");
                                if (job.has("id") && !job.isNull("id"))
                                    prefsEditor.putInt(AppConstants.USER_JOB_ID, job.getInt("id"));
                            }
                            if (userJob.has("additionalDataField1") && !userJob.isNull("additionalDataField1"))
                                prefsEditor.putString(AppConstants.USER_JOB_PHARMACY_NAME, userJob.getString("additionalDataField1"));
                            if (userJob.has("online") && !userJob.isNull("online"))
                                prefsEditor.putBoolean(AppConstants.USER_JOB_ONLINE_STATUS, userJob.getBoolean("online"));
                        } else {
                            prefsEditor.putInt(AppConstants.USER_JOB_ID, 0);
                        }
                    }
                } catch (Exception e) {

                }
                // Set on every success run, even when the optional block above stopped early.
                prefsEditor.putBoolean(AppConstants.IS_FIRST_TIME_LOGIN, false);
                prefsEditor.commit();
                // The success event carries the reply's data object as received, and the failure
                // branches below post ERROR with null data.
                EventBus.getDefault().post(new KeyJsonPair(status, data));
            } else {
                EventBus.getDefault().post(new KeyJsonPair(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new KeyJsonPair(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches all Exceptions, so only a Throwable that is not an Exception could get
        // here.
        return null;
    }

}
