package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TitleUrlPair;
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

/**
 * Verifies the mobile number with the code sent to it and posts exactly one TitleUrlPair: the
 * status and the response's "data" as a string.
 */
public class VerifyUserJob extends Job {

    private static final String TAG = "VerifyUserJob";
    private static final AtomicInteger sCounter = new AtomicInteger(0);

    private final String mobileNumber, email, verificationCode, verificationSecret, affiliationCode, pushToken, countryCode, referrerCode, branchData;
    private final int jobId;


    public VerifyUserJob(String _mobileNumber, String _email, String _verificationCode,
                         String _verificationSecret, String _affiliationCode, String _pushToken,
                         String _countryCode, String _referrerCode, String _branchData) {

        super(new Params(1).requireNetwork().persist());
        jobId = sCounter.incrementAndGet();
        mobileNumber = _mobileNumber;
        email = _email;
        verificationCode = _verificationCode;
        verificationSecret = _verificationSecret;
        affiliationCode = _affiliationCode;
        pushToken = _pushToken;
        countryCode = _countryCode;
        referrerCode = _referrerCode;
        branchData = _branchData;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        if (sCounter.get() != 0 && jobId != sCounter.get()) {
            return;
        }

        try {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            OkHttpClient client = new OkHttpClient();

            String url = AppConstants.BASE_URL + AppConstants.VERIFY_USER_API;

            Log.d(TAG, "VERIFY_USER_API url: " + url);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            JSONObject reqJson = new JSONObject();
            reqJson.put("mobileNumber", CryptoUtils.encrypt(mobileNumber));
            reqJson.put("verificationCode", CryptoUtils.encrypt(verificationCode));
            reqJson.put("key", verificationSecret);
            reqJson.put("email", email == null ? "" : email);
            reqJson.put("deviceUuid", CryptoUtils.encrypt(deviceId));
            reqJson.put("affiliationCode", affiliationCode == null ? "" : affiliationCode);
            reqJson.put("pushToken", CryptoUtils.encrypt(pushToken == null ? "" : pushToken));
            reqJson.put("countryCode", countryCode);
            reqJson.put("referrerCode", referrerCode);
            reqJson.put("branchData", URLEncoder.encode(branchData, "utf-8"));

            RequestBody body = RequestBody.create(JSON, reqJson.toString());

            String responseStr = client.newCall(new Request.Builder()
                    .post(body)
                    .url(url)
                    .build()).execute().body().string();

            if (!responseStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObject = new JSONObject(responseStr);
                String status = jsonObject.getString("status");
                Object data = jsonObject.opt("data");
                EventBus.getDefault().post(new TitleUrlPair(status, data == null ? null : data.toString()));
            } else {
                EventBus.getDefault().post(new TitleUrlPair(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {

            e.printStackTrace();
            EventBus.getDefault().post(new TitleUrlPair(AppConstants.FAILED, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        return null;
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {
    }
}
