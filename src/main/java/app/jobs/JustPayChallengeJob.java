/*
 * Sends a challenge request for a user id, device id and platform, and reports the outcome as a
 * CodedTally event carrying a status, a text and a numeric code. A class-wide counter gives each
 * instance a serial, and only the newest instance runs its request. onRun encrypts each field and
 * the whole body, POSTs it with the stored access token, decrypts the reply and maps its status to
 * one posted event. Socket timeouts get their own status string, and other exceptions become
 * ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.CryptoUtils;
import app.events.CodedTally;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

public class JustPayChallengeJob extends BaseJob {
    private static final String TAG = "JustPayChallengeJob";

    private final String jpUserId;
    private final String deviceId;
    private final String platform;

    private int runCount;
    private final int serial;
    /**
     * Class-wide; holds the serial of the newest JustPayChallengeJob constructed.
     */
    private final static AtomicInteger instanceSequence = new AtomicInteger(0);

    public JustPayChallengeJob(String jpUserId,String deviceId, String platform) {
        this.jpUserId = jpUserId;
        this.deviceId = deviceId;
        this.platform = platform;

        // Example: if two jobs are constructed before the first runs, the first sees serial 1
        // against a counter of 2 and returns with no event.
        this.serial = instanceSequence.incrementAndGet();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if(instanceSequence.get() != 0 && serial != instanceSequence.get())
            return;
        runCount++;
        try {

            // A fresh client is built on each run with 60-second connect, write and read timeouts.
            // A timeout surfaces as SocketTimeoutException and is caught at the end.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String MEDIA_TYPE = "text/plain; charset=utf-8";
            String url = BASE_URL + POST_JUST_PAY_CHALLENGE;

            SharedPreferences mySharedPref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String authToken = mySharedPref.getString(ACCESS_TOKEN, "");

            JSONObject jsonObjectBody = new JSONObject();
            // Fields are encrypted one by one, then the serialized object is encrypted again as
            // the request body.
            jsonObjectBody.put("jpUserId", CryptoUtils.encrypt(jpUserId));
            jsonObjectBody.put("deviceId", CryptoUtils.encrypt(deviceId));
            jsonObjectBody.put("platform", CryptoUtils.encrypt(platform));

            RequestBody body = RequestBody.create(MediaType.parse(MEDIA_TYPE), CryptoUtils.encrypt(jsonObjectBody.toString()));


            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, authToken)
                    .post(body)
                    .url(url)
                    .build();

            // These network calls sit outside the inner try. Their SocketTimeoutException
            // therefore reaches the dedicated outer catch rather than the generic inner one.
            Response response = client.newCall(request).execute();
            String json = response.body().string();

            String jsonDecrypt = CryptoUtils.decrypt(json);
            // Two replies post ERROR with empty text and code 0 before any JSON parsing: a body
            // that fails to decrypt, and one that mentions TEMPORARILY_UNAVAILABLE anywhere in its
            // text.
            if(jsonDecrypt == null){
                CodedTally notSuccessfulEvent = new CodedTally(ERROR, "", 0);
                EventBus.getDefault().post(notSuccessfulEvent);
                return;
            }else if(jsonDecrypt.contains(TEMPORARILY_UNAVAILABLE)){
                CodedTally notSuccessfulEvent = new CodedTally(ERROR, "", 0);
                EventBus.getDefault().post(notSuccessfulEvent);
                return;
            }else {
                // Parsing errors, missing keys and failed type conversions inside this block end
                // in the inner catch, which posts ERROR.
                try {
                    JSONObject mJsonObject = new JSONObject(jsonDecrypt);

                    // Status comparisons ignore case. The branches are tried in this order:
                    // SUCCESS, ERROR, any other present status except INSUFFICIENT_FUNDS, then the
                    // remainder.
                    if(mJsonObject.has("status") && mJsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {

                        if (mJsonObject.has("data") && !mJsonObject.isNull("data")) {
                            if (mJsonObject.getString("data") != null) {
                                // The data field is itself encrypted, so it is decrypted a second
                                // time. It is passed on with the server's own status string and
                                // code 0.
                                String data = CryptoUtils.decrypt(mJsonObject.getString("data"));
                                CodedTally successfulEvent = new CodedTally(mJsonObject.getString("status"), data, 0);
                                EventBus.getDefault().post(successfulEvent);
                                return;
                            } else {
                                CodedTally notSuccessfulEvent = new CodedTally(FAILURE, "", 0);
                                EventBus.getDefault().post(notSuccessfulEvent);
                                return;
                            }
                        } else {
                            // A SUCCESS status whose data is absent or null is downgraded to
                            // FAILURE.
                            CodedTally notSuccessfulEvent = new CodedTally(FAILURE, "", 0);
                            EventBus.getDefault().post(notSuccessfulEvent);
                            return;
                        }

                    }else if(mJsonObject.has("status") && mJsonObject.getString("status").equalsIgnoreCase(ERROR)) {

                        if (mJsonObject.has("data") && mJsonObject.getString("data") != null) {
                            String message = mJsonObject.getString("data");
                            // getInt throws if responseCode is absent, which sends the reply to
                            // the catch as ERROR instead. Example: an ERROR status with data text
                            // and responseCode 403 posts that text and 403.
                            int responseCode = mJsonObject.getInt("responseCode");
                            CodedTally successfulEvent = new CodedTally(mJsonObject.getString("status"), message, responseCode);
                            EventBus.getDefault().post(successfulEvent);
                            return;

                        } else {
                            CodedTally notSuccessfulEvent = new CodedTally(FAILURE, "", 0);
                            EventBus.getDefault().post(notSuccessfulEvent);
                            return;
                        }

                    }else if(mJsonObject.has("status") && !mJsonObject.getString("status").equalsIgnoreCase(INSUFFICIENT_FUNDS)) {
                        // Any other status string is collapsed to FAILURE with no text.
                        CodedTally notSuccessfulEvent = new CodedTally(FAILURE, "", 0);
                        EventBus.getDefault().post(notSuccessfulEvent);
                        return;
                    }else {

                        // Reached when "status" is INSUFFICIENT_FUNDS, or when it is absent, in which
                        // case getString throws and the catch below posts ERROR.
                        if (mJsonObject.getString("status").equalsIgnoreCase(FAILURE)) {

                            CodedTally notSuccessfulEvent = new CodedTally(FAILURE, "", 0);
                            EventBus.getDefault().post(notSuccessfulEvent);
                            return;

                        }else if(mJsonObject.getString("status").equalsIgnoreCase(INSUFFICIENT_FUNDS)){
                            // INSUFFICIENT_FUNDS is passed through as its own status, so listeners
                            // can tell it apart from a plain failure.
                            CodedTally notSuccessfulEvent = new CodedTally(INSUFFICIENT_FUNDS, "", 0);
                            EventBus.getDefault().post(notSuccessfulEvent);
                            return;

                        } else {
                            CodedTally notSuccessfulEvent = new CodedTally(ERROR, "", 0);
                            EventBus.getDefault().post(notSuccessfulEvent);
                            return;
                        }
                    }

                }catch(Exception e){
                    e.printStackTrace();

                    CodedTally notSuccessfulEvent = new CodedTally(ERROR, "", 0);
                    EventBus.getDefault().post(notSuccessfulEvent);
                }

                return;
            }

        } catch (SocketTimeoutException we) {
            we.printStackTrace();

            // Timeouts post a distinct status string rather than ERROR, so listeners can tell a
            // slow network from a server error.
            CodedTally notSuccessfulEvent = new CodedTally("mcash_account_validation_timeout", "", 0);
            EventBus.getDefault().post(notSuccessfulEvent);

        }catch (Exception e){
            e.printStackTrace();

            CodedTally notSuccessfulEvent = new CodedTally(ERROR, "", 0);
            EventBus.getDefault().post(notSuccessfulEvent);
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Only throwables outside Exception can leave onRun, because each of its paths catches
        // Exception.
        return null;
    }
}
