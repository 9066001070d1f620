/*
 * Fetches the user's profile for this device, decrypts the response body with CryptoUtils, copies
 * many profile fields into the shared preferences file, and posts a non-sticky PayloadLabel with
 * the data object and a status on the default EventBus. The same latest-instance guard as the
 * other jobs makes only the newest ProfileJob act, and an invalid-token reply triggers at most one
 * token refresh followed by a recursive onRun. All preference writes go into one editor and are
 * committed once, just before the success event, so subscribers read the updated values. Any
 * exception before that commit discards the pending edits.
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

import app.events.PayloadLabel;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;

public class ProfileJob extends BaseJob{
    private static final String TAG = "ProfileJob";
    private SharedPreferences prefs;
    /**
     * Created anew on each successful parse; nothing it holds reaches storage until the commit
     * after all fields are read.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Incremented on every onRun entry, including the recursive one, which caps token refreshes at
     * one.
     */
    private int retryCount;

    private final int instanceId;
    /**
     * Declared in this class, so it counts ProfileJob instances only, separate from the counters
     * of the other jobs.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    public ProfileJob(){
        instanceId = instanceCounter.incrementAndGet();
    }
    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance does any work
        if(instanceCounter.get() != 0 && instanceId != instanceCounter.get())return;
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // The device id is appended to the query string as returned, without URL encoding.
            String url = AppConstants.BASE_URL + AppConstants.PROFILE_API + "?device_uuid="+CryptoUtils.getDeviceId(getApplicationContext());

            Request r = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String result = client.newCall(r).execute().body().string();
            // The whole body is decrypted first, so the marker check and JSON parsing both work on
            // the decrypted text; a throw from decrypt goes to the outer catch and posts a null
            // status.
            result = CryptoUtils.decrypt(result);

            // Only whether a result exists is logged, never the profile content.
            Log.d(TAG, "ProfileWebJob request sent");
            Log.d(TAG, "ProfileWebJob result received: " + (result != null));
            // A null result is reported as ERROR, while a body containing that marker is reported
            // as TEMPORARILY_UNAVAILABLE below.
            if (result != null) {
                if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply that has "status" but not SUCCESS posts ERROR even if it also
                        // has an "error" field; the invalid-token branch is reached only when
                        // "status" is absent.
                        if (jsonObject.has("status")) {
                            String status = jsonObject.getString("status");
                            if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                JSONObject dataObj = jsonObject.getJSONObject("data");

                                // Phone number and id are decrypted again individually inside the
                                // already decrypted body. A missing key makes getString throw,
                                // which aborts the whole update with a null-status event and no
                                // commit.
                                String phoneNumber = CryptoUtils.decrypt(dataObj.getString("phoneNumber"));
                                String userId = CryptoUtils.decrypt(dataObj.getString("id"));
                                prefsEditor = prefs.edit();
                                prefsEditor.putString(AppConstants.USER_MOBILE_NUMBER, phoneNumber);
                                prefsEditor.putString("USER_ID", userId);

                                // Missing or JSON-null email becomes an empty string, which is
                                // stored as the user email further down.
                                String email = "";
                                if(dataObj.has("email") && !dataObj.isNull("email")){
                                    email = dataObj.getString("email");
                                }

                                // These five fields are required: a missing key or wrong type
                                // throws and aborts the update before anything is committed.
                                String imageUrl = dataObj.getString("imageUrl");
                                String role = dataObj.getString("role");
                                boolean emailVerified = dataObj.getBoolean("emailVerifed");
                                boolean enteredPassword = dataObj.getBoolean("userEnteredPassword");
                                int securityOption = dataObj.getInt("securityOption");

                                // The local value is only used for this branch; the stored country
                                // code falls back to "+94" when the key is missing or null.
                                String countryCode = "+94";
                                if(dataObj.has("countryCode") && !dataObj.isNull("countryCode")){
                                    countryCode = dataObj.getString("countryCode");
                                    prefsEditor.putString(AppConstants.COUNTRY_CODE, countryCode);
                                }else{
                                    prefsEditor.putString(AppConstants.COUNTRY_CODE, "+94");
                                }

                                // Each of the following flags is taken from the response when
                                // present and otherwise reset to false, so a value from an earlier
                                // profile never survives. Only has() is checked here, so a key
                                // present with a JSON null makes getBoolean throw and aborts the
                                // update.
                                boolean showLoans = false;
                                if(dataObj.has(AppConstants.SHOW_LOANS) ){
                                    showLoans = dataObj.getBoolean(AppConstants.SHOW_LOANS);
                                    prefsEditor.putBoolean(AppConstants.SHOW_LOANS, showLoans);
                                }else{
                                    prefsEditor.putBoolean(AppConstants.SHOW_LOANS, false);
                                }

                                boolean firstTimeLoan = false;
                                if(dataObj.has(AppConstants.FIRST_TIME_INAPP_LOAN) ){
                                    firstTimeLoan = dataObj.getBoolean(AppConstants.FIRST_TIME_INAPP_LOAN);
                                    prefsEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, firstTimeLoan);
                                }else{
                                    prefsEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, false);
                                }

                                boolean showInappCreditLoan = false;
                                if(dataObj.has(AppConstants.SHOW_INAPP_CREDIT_LOAN) ){
                                    showInappCreditLoan = dataObj.getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN);
                                    prefsEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, showInappCreditLoan);
                                }else{
                                    prefsEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
                                }

                                boolean active = false;
                                if(dataObj.has(AppConstants.INAPP_CREDIT_LOAN_ACTIVE) ){
                                    active = dataObj.getBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE);
                                    prefsEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, active);
                                }else{
                                    prefsEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false);
                                }

                                String activeDetails = null;
                                if(dataObj.has(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS) ){
                                    activeDetails = dataObj.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS);
                                    prefsEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, activeDetails);
                                }else{
                                    // Android treats putString with a null value as removing the
                                    // key, so a missing field clears any stored details.
                                    prefsEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
                                }

                                boolean firstTime = false;
                                if(dataObj.has(AppConstants.FIRST_TIME_MONEY_TRANSFER) ){
                                    firstTime = dataObj.getBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER);
                                    prefsEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, firstTime);
                                }else{
                                    prefsEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, false);
                                }

                                // Readers of this key get an empty string, not a missing key, when
                                // the list is absent or null.
                                if(dataObj.has("dashboardMenuItemList") && !dataObj.isNull("dashboardMenuItemList")){
                                    prefsEditor.putString("dashboardMenuItemList", dataObj.getString("dashboardMenuItemList"));
                                }else{
                                    prefsEditor.putString("dashboardMenuItemList", "");
                                }

                                // This and the next two fields are written only when present and
                                // non-null; otherwise the previously stored value is kept.
                                if(dataObj.has("cardPaymentAddtionalCostReminder") && !dataObj.isNull("cardPaymentAddtionalCostReminder")){
                                    prefsEditor.putInt("cardPaymentAddtionalCostReminder", dataObj.getInt("cardPaymentAddtionalCostReminder"));
                                }
                                if(dataObj.has("insuranceAgent") && !dataObj.isNull("insuranceAgent")){
                                    prefsEditor.putBoolean("insuranceAgent",dataObj.getBoolean("insuranceAgent"));
                                }
                                if(dataObj.has("walletTopUpRequestEnabled") && !dataObj.isNull("walletTopUpRequestEnabled")){
                                    prefsEditor.putBoolean("walletTopUpRequestEnabled",dataObj.getBoolean("walletTopUpRequestEnabled"));
                                }

                                // This overwrites the conditional write above; a missing key
                                // or a present but null value stores 0.
                                prefsEditor.putInt("cardPaymentAddtionalCostReminder", dataObj.has("cardPaymentAddtionalCostReminder") && !dataObj.isNull("cardPaymentAddtionalCostReminder")?dataObj.getInt("cardPaymentAddtionalCostReminder"):0);
                                prefsEditor.putString(AppConstants.USER_IMAGE_URL, imageUrl);
                                prefsEditor.putString(AppConstants.USER_ROLE, role);
                                prefsEditor.putString(AppConstants.USER_EMAIL, email);
                                prefsEditor.putBoolean(AppConstants.USER_EMAIL_VERIFIED, emailVerified);
                                prefsEditor.putBoolean(AppConstants.USER_ENTERED_PASSWORD, enteredPassword);
                                prefsEditor.putInt(AppConstants.USER_SECURITY_OPTION, securityOption);
                                // A value that is not an array is swallowed by the inner catch,
                                // leaving any earlier stored payment options unchanged.
                                if(dataObj.has("paymentOptions") && !dataObj.isNull("paymentOptions")) {
                                    try {
                                        JSONArray paymentOptionsArray = dataObj.getJSONArray("paymentOptions");
                                        prefsEditor.putString("USER_PAYMENT_OPTIONS", paymentOptionsArray.toString());
                                    } catch (Exception e1) {

                                    }
                                }

                                // A missing "name" key throws here and aborts the whole update,
                                // even though every field above is already read.
                                String name = dataObj.getString("name");
                                if(name != null){
                                    prefsEditor.putString(AppConstants.USER_NAME, name);
                                }

                                // Exceptions inside this block are swallowed: puts made before the
                                // failing key stay in the editor and are committed, while later
                                // keys in the block are skipped.
                                try{
                                    if(dataObj.has("showDashboardOverlay") && !dataObj.isNull("showDashboardOverlay")){
                                        prefsEditor.putBoolean("showDashboardOverlay", dataObj.getBoolean("showDashboardOverlay"));
                                    }
                                    if(dataObj.has("dashboardOverlayMessageEn") && !dataObj.isNull("dashboardOverlayMessageEn")){
                                        prefsEditor.putString("dashboardOverlayMessageEn", dataObj.getString("dashboardOverlayMessageEn"));
                                    }if(dataObj.has("dashboardOverlayMessageSi") && !dataObj.isNull("dashboardOverlayMessageSi")){
                                        prefsEditor.putString("dashboardOverlayMessageSi", dataObj.getString("dashboardOverlayMessageSi"));
                                    }if(dataObj.has("dashboardOverlayMessageTa") && !dataObj.isNull("dashboardOverlayMessageTa")){
                                        prefsEditor.putString("dashboardOverlayMessageTa", dataObj.getString("dashboardOverlayMessageTa"));
                                    }if(dataObj.has("dashboardOverlayType") && !dataObj.isNull("dashboardOverlayType")){
                                        prefsEditor.putInt("dashboardOverlayType", dataObj.getInt("dashboardOverlayType"));
                                    }

                                    if(dataObj.has("ezcashNumber") && !dataObj.isNull("ezcashNumber")){
                                        prefsEditor.putString("ezcashNumber", dataObj.getString("ezcashNumber"));
                                    }
                                    if(dataObj.has("pbUser") && !dataObj.isNull("pbUser")){
                                        prefsEditor.putBoolean("pbUser", dataObj.getBoolean("pbUser"));
                                    }
                                    if(dataObj.has("jpReloadServiceFeeEnabled") && !dataObj.isNull("jpReloadServiceFeeEnabled")){
                                        prefsEditor.putBoolean("jpReloadServiceFeeEnabled", dataObj.getBoolean("jpReloadServiceFeeEnabled"));
                                    }

                                    // These five values are always written, with false or 0 when
                                    // the key is absent or null, so they reset on every successful
                                    // load.
                                    prefsEditor.putBoolean("marketplaceShopRequested", dataObj.has("marketplaceShopRequested") && !dataObj.isNull("marketplaceShopRequested")?dataObj.getBoolean("marketplaceShopRequested"):false);
                                    prefsEditor.putBoolean("marketplaceShopAdded", dataObj.has("marketplaceShopAdded") && !dataObj.isNull("marketplaceShopAdded")?dataObj.getBoolean("marketplaceShopAdded"):false);
                                    prefsEditor.putBoolean("freePostAvailable", dataObj.has("freePostAvailable") && !dataObj.isNull("freePostAvailable")?dataObj.getBoolean("freePostAvailable"):false);
                                    prefsEditor.putBoolean(AppConstants.isSMHEnabled, dataObj.has(AppConstants.isSMHEnabled) && !dataObj.isNull(AppConstants.isSMHEnabled)?dataObj.getBoolean(AppConstants.isSMHEnabled):false);
                                    prefsEditor.putInt("ewaCompanyId", dataObj.has("ewaCompanyId") && !dataObj.isNull("ewaCompanyId")?dataObj.getInt("ewaCompanyId"):0);

                                    // Only the first entry of userJobs is read. An empty or
                                    // missing list resets USER_JOB_ID to 0 but leaves the stored
                                    // pharmacy name and online status as they were.
                                    if(dataObj.has("userJobs") && !dataObj.isNull("userJobs")){
                                        JSONArray userJobsArray = dataObj.getJSONArray("userJobs");
                                        if(userJobsArray.length() > 0){
                                            // If the first element is not a JSON object the cast
                                            // throws, which the surrounding catch swallows,
                                            // skipping the remaining job fields.
                                            JSONObject userJobObj = (JSONObject) userJobsArray.get(0);
                                            if(userJobObj.has("profileJob") && !userJobObj.isNull("profileJob")){
                                                JSONObject profileJobObj = userJobObj.getJSONObject("profileJob");
                                                if(profileJobObj.has("id") && !profileJobObj.isNull("id")){
                                                    prefsEditor.putInt(AppConstants.USER_JOB_ID, profileJobObj.getInt("id"));
                                                }
                                            }

                                            if(userJobObj.has("additionalDataField1") && !userJobObj.isNull("additionalDataField1")){
                                                prefsEditor.putString(AppConstants.USER_JOB_PHARMACY_NAME, userJobObj.getString("additionalDataField1"));
                                            }

                                            if(userJobObj.has("online") && !userJobObj.isNull("online")){
                                                prefsEditor.putBoolean(AppConstants.USER_JOB_ONLINE_STATUS, userJobObj.getBoolean("online"));
                                            }
                                        }else{
                                            prefsEditor.putInt(AppConstants.USER_JOB_ID, 0);
                                        }
                                    }else{
                                        prefsEditor.putInt(AppConstants.USER_JOB_ID, 0);
                                    }
                                }catch (Exception e){
                                }
                                // Every successful profile load marks the first login as done.
                                prefsEditor.putBoolean(AppConstants.IS_FIRST_TIME_LOGIN, false);
                                // Synchronous commit, so preferences hold the new values before
                                // subscribers are notified.
                                prefsEditor.commit();
                                // Not sticky: only subscribers registered at this moment receive
                                // it. The payload is the decrypted data object, in which phone
                                // number and id are still individually encrypted.
                                EventBus.getDefault().post(new PayloadLabel(dataObj, AppConstants.SUCCESS));
                            } else {
                                EventBus.getDefault().post(new PayloadLabel(null, AppConstants.ERROR));
                            }
                        } else if(jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)){
                            // Example: the first run has retryCount 1 and refreshes; the recursive
                            // run has 2, so a repeated invalid token posts ERROR instead of
                            // refreshing again.
                            if(retryCount < 2 ){
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if(refreshResult!=null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){
                                    // The recursive run builds a new request, reading ACCESS_TOKEN
                                    // from preferences again, and re-checks the instance guard.
                                    onRun();
                                }else{
                                    EventBus.getDefault().post(new PayloadLabel(null, AppConstants.INVALID_TOKEN));
                                }
                            }else{
                                EventBus.getDefault().post(new PayloadLabel(null, AppConstants.ERROR));
                            }
                        } else {
                            EventBus.getDefault().post(new PayloadLabel(null, AppConstants.ERROR));
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // Parse and field errors post a null status rather than ERROR, so
                        // subscribers must handle a null status as well.
                        EventBus.getDefault().post(new PayloadLabel(null, null));
                    }
                }else{
                    EventBus.getDefault().post(new PayloadLabel(null, AppConstants.TEMPORARILY_UNAVAILABLE));
                }
            } else {
                EventBus.getDefault().post(new PayloadLabel(null, AppConstants.ERROR));
            }
        } catch (Exception e) {
            // Network, decryption and other outer failures also post a null status with no data.
            EventBus.getDefault().post(new PayloadLabel(null, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
