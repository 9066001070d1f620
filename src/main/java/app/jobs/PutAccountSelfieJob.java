/*
 * Uploads the name of a selfie image for a user account with an HTTP PUT and reports the result as
 * a StringPairRecord on the default EventBus. onRun acts only when this is the newest constructed
 * instance, checked through a static counter shared by all instances of the class. The account id,
 * image name and user id are each encrypted and placed in JSON, and the JSON text is encrypted
 * again. The reply is decrypted and its status mapped to SUCCESS, to ERROR with the server's data
 * text, to FAILURE, or to ERROR for anything else.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.StringPairRecord;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PutAccountSelfieJob extends BaseJob {

    private static final String TAG = "PutAccountSelfieJob";
    private static final AtomicInteger counter = new AtomicInteger(0);
    private final String accountId;
    private final String imageName;
    private final int instanceId = counter.incrementAndGet();
    private int runCount;
    private final String userId;

    /**
     * The first argument is the image name and the second is the account id, in that order.
     */
    public PutAccountSelfieJob(String imageName, String accountId, String userId) {
        this.accountId = accountId;
        this.imageName = imageName;
        this.userId = userId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // A newer instance of this job raises the shared counter, so this one then skips the
        // request entirely.
        if (this.instanceId == counter.get()) {
            this.runCount++;

            try {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();

                String url = AppConstants.BASE_URL + AppConstants.PUT_ACCOUNT_SELFIE_IMAGE_DATA;
                MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

                String accessToken = sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "");
                JSONObject json = new JSONObject();
                json.put("jpUserAccountId", CryptoUtils.encrypt(this.accountId));
                json.put("imageName", CryptoUtils.encrypt(this.imageName));
                json.put("jpUserId", CryptoUtils.encrypt(this.userId));

                RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(json.toString()));
                // The access token from shared preferences goes in the Authorization header, and
                // an empty string is sent if none is stored.
                String response = CryptoUtils.decrypt(client.newCall(new Request.Builder().addHeader(AppConstants.AUTHORIZATION, accessToken).put(body).url(url).build()).execute().body().string());

                if (response == null) {
                    EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
                } else if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        if (responseJson.has("status")) {
                            String status = responseJson.getString("status");
                            // Status comparisons ignore case, so success and SUCCESS both match.
                            // The record's second value is left empty on success.
                            if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                EventBus.getDefault().post(new StringPairRecord(status, ""));
                            } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {

                                // An error reply passes the server's data text on as the second
                                // value. Without a data key, it falls back to an empty string.
                                if (responseJson.has("data")) {
                                    String data = responseJson.getString("data");
                                    EventBus.getDefault().post(new StringPairRecord(status, data));
                                } else {
                                    EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
                                }
                            } else if (status.equalsIgnoreCase(AppConstants.FAILURE)) {
                                EventBus.getDefault().post(new StringPairRecord(AppConstants.FAILURE, ""));
                            } else {
                                EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
                            }
                        } else {
                            if (responseJson.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) {
                                EventBus.getDefault().post(new StringPairRecord(AppConstants.FAILURE, ""));
                            } else {
                                EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
                    }
                } else {
                    // Unlike in the history job, a temporarily unavailable reply here is reported
                    // as a plain ERROR.
                    EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                EventBus.getDefault().post(new StringPairRecord("mcash_account_validation_timeout", ""));
            } catch (Exception e) {
                // Any other exception, such as an I/O error from the call, posts ERROR with an
                // empty second value.
                e.printStackTrace();
                EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable cause) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
