/*
 * Registers a mobile number and device with the backend and reports the server's verdict as an
 * AliasPair event on the default EventBus. Personal and device fields are encrypted one by one
 * with CryptoUtils and placed in a plain JSON body, which is POSTed without an Authorization
 * header, and the reply is parsed as unencrypted JSON. The reply status is mapped to one of
 * several event statuses, some carrying the server's data string. Only the newest instance runs,
 * and there is no token refresh or attempt counting.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AliasPair;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class RegisterUserJob extends Job {

    private static final String TAG = "RegisterUserJob";
    private static final AtomicInteger sCounter = new AtomicInteger(0);

    private final String mobileNumber, deviceToken, language, introducedBy, countryCode, branchData, referrerCode;
    private final int jobId;


    public RegisterUserJob(String _mobileNumber, String _deviceToken, String _language,
                           String _introducedBy, String _countryCode, String _branchData,
                           String _referrerCode) {

        // Priority 1, waits for a network connection, and is persisted by the job queue so it
        // survives an app restart.
        super(new Params(1).requireNetwork().persist());
        jobId = sCounter.incrementAndGet();
        mobileNumber = _mobileNumber;
        deviceToken = _deviceToken;
        language = _language;
        introducedBy = _introducedBy;
        countryCode = _countryCode;
        branchData = _branchData;
        referrerCode = _referrerCode;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // Passes only for the most recently constructed instance; older ones return with no
        // request and no event.
        if (sCounter.get() != 0 && jobId != sCounter.get()) {
            return;
        }

        try {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            // A default client is used here, so the timeouts are OkHttp's defaults rather than the
            // 60 or 120 seconds set in the other jobs.
            OkHttpClient client = new OkHttpClient();

            String url = AppConstants.BASE_URL+AppConstants.REGISTER_USER_API;

            Log.d(TAG, "REGISTER_USER_API url: " + url);
            Log.d(TAG, "REGISTER_USER_API countryCode: " + countryCode);

            // A null or empty introducedBy becomes an empty string, so encryption below receives
            // "" rather than null for that field.
            String introduce_by = "";
            if (introducedBy != null && introducedBy.length() > 0)
                introduce_by = introducedBy;

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            // Unlike JoinCampaignJob, the fields are encrypted individually and the surrounding
            // JSON stays readable.
            String encMobileNumber = new CryptoUtils().encrypt(mobileNumber);
            String encDeviceId = new CryptoUtils().encrypt(deviceId);
            String encIntroducedBy = new CryptoUtils().encrypt(introduce_by);
            String encPushToken = new CryptoUtils().encrypt(deviceToken);
            URLEncoder.encode(branchData, "utf-8");

            JSONObject reqJson = new JSONObject();
            reqJson.put("mobileNumber", encMobileNumber);
            reqJson.put("deviceUuid", encDeviceId);
            reqJson.put("language", language);
            reqJson.put("introducedByMobileNumber", encIntroducedBy);
            reqJson.put("pushToken", encPushToken);
            reqJson.put("countryCode", countryCode);
            // branchData is URL-encoded before it goes into the JSON, e.g. "a b&c" becomes
            // "a+b%26c"; a null branchData throws here and ends as FAILED.
            reqJson.put("branchData", URLEncoder.encode(branchData, "utf-8"));
            reqJson.put("referrerCode", referrerCode);
            reqJson.put("mixpanelId", "");
            reqJson.put("appVersion", CryptoUtils.encrypt("429"));
            reqJson.put("deviceType", CryptoUtils.encrypt("android"));
            reqJson.put("appValue", CryptoUtils.encrypt("" + CryptoUtils.getAppVersion()));

            RequestBody body = RequestBody.create(JSON, reqJson.toString());

            // The request carries no Authorization header, and the reply is used as plain text
            // without CryptoUtils.decrypt.
            String responseStr = client.newCall(new Request.Builder()
                    .post(body)
                    .url(url)
                    .build()).execute().body().string();

            if (!responseStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObject = new JSONObject(responseStr);
                // getString throws when status is missing, which the outer catch reports as
                // FAILED.
                String status = jsonObject.getString("status");
                // SUCCESS and RETURNING_USER_NEW_DEVICE pass the data string on; the four specific
                // rejections below pass null.
                if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                    String data = jsonObject.getString("data");
                    EventBus.getDefault().post(new AliasPair(AppConstants.SUCCESS, data));
                } else if (status != null && status.equalsIgnoreCase(AppConstants.RETURNING_USER_NEW_DEVICE)) {
                    String data = jsonObject.getString("data");
                    EventBus.getDefault().post(new AliasPair(AppConstants.RETURNING_USER_NEW_DEVICE, data));
                } else if (status != null && status.equalsIgnoreCase("invalid_mobile_number_format")) {

                    EventBus.getDefault().post(new AliasPair("invalid_mobile_number_format", null));
                } else if (status != null && status.equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {

                    EventBus.getDefault().post(new AliasPair(AppConstants.LIMIT_EXCEEDED, null));
                } else if (status != null && status.equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {

                    EventBus.getDefault().post(new AliasPair("mobile_number_or_device_id_blacklisted", null));
                } else if (status != null && status.equalsIgnoreCase("invalid_friend")) {

                    EventBus.getDefault().post(new AliasPair("invalid_friend", null));
                } else if (status != null && status.equalsIgnoreCase(AppConstants.ERROR)) {

                    // ERROR passes the server's data along only when the key exists and is not
                    // JSON null.
                    if (jsonObject.has("data") && !jsonObject.isNull("data"))
                        EventBus.getDefault().post(new AliasPair(AppConstants.ERROR, jsonObject.getString("data")));
                    else EventBus.getDefault().post(new AliasPair(AppConstants.ERROR, null));
                } else {
                    // Any other status is reported as FAILED, again with data when present, so
                    // unknown statuses never reach subscribers verbatim.
                    if (jsonObject.has("data") && !jsonObject.isNull("data"))
                        EventBus.getDefault().post(new AliasPair(AppConstants.FAILED, jsonObject.getString("data")));
                    else EventBus.getDefault().post(new AliasPair(AppConstants.FAILED, null));
                }
            } else {
                // Unlike JoinCampaignJob, a temporarily-unavailable reply keeps its own status
                // instead of being folded into ERROR or FAILED.
                EventBus.getDefault().post(new AliasPair(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {

            e.printStackTrace();
            // Network, parsing and encoding exceptions all end here as FAILED with no data.
            EventBus.getDefault().post(new AliasPair(AppConstants.FAILED, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        // onRun catches every Exception, so this is reached only for Throwables that are not
        // Exceptions; it returns no RetryConstraint.
        return null;
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {
    }
}
