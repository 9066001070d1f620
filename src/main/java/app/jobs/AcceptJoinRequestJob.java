/*
 * Sends an accept request for one join request id to the server and reports the outcome on the
 * default EventBus as a TokenPair. onRun() builds an encrypted JSON body and posts it with the
 * stored access token. It then decrypts the reply and maps it either to SUCCESS with no payload or
 * to ERROR with an optional message. Timeouts, bad JSON and a busy server are all caught inside
 * onRun() and turned into an ERROR event, so no Exception reaches the job queue.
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
import app.events.TokenPair;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class AcceptJoinRequestJob extends BaseJob {

    private static final String TAG = "AcceptJoinRequestJob";
    /**
     * Shared by all instances and bumped by each constructor call, so after N jobs are built it
     * holds N, and only the job whose sequence equals N passes the check in onRun().
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = AcceptJoinRequestJob.instanceCounter.incrementAndGet();

    private int attemptCount;
    private final String requestId;

    /**
     * A null requestId makes JSONObject.put drop the key, so the request body is then an empty
     * JSON object.
     */
    public AcceptJoinRequestJob(String requestId) {
        super();
        this.requestId = requestId;
    }


    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind runs
        if (AcceptJoinRequestJob.instanceCounter.get() != 0 && sequence != AcceptJoinRequestJob.instanceCounter.get()) return;
        this.attemptCount ++;

        try {

            // A new client is built on each run with 120-second connect, write and read timeouts;
            // execute() below blocks the job thread until a reply arrives or a timeout fires.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .build();
            SharedPreferences preferences = this.getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceToken = preferences.getString(AppConstants.DEVICE_ID, "");

            final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

            final String url = AppConstants.BASE_URL + AppConstants.POST_ACCEPT_JOIN_REQUEST;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestId", requestId);

            // The JSON text is encrypted and sent as a text/plain body, so the server receives
            // ciphertext rather than raw JSON.
            RequestBody requestBody = RequestBody.create(TEXT, CryptoUtils.encrypt(jsonObject.toString()));

            // When no access token is stored, the Authorization header carries an empty string.
            final Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(url).build();

            String response = httpClient.newCall(httpRequest).execute().body().string();

            // Decryption happens before any other check; a null result falls to the final else and
            // posts ERROR.
            response = CryptoUtils.decrypt(response);

            if (response != null) {

                // A busy-server marker anywhere in the decrypted text posts ERROR without trying
                // to parse it.
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject responseJson = new JSONObject(response);


                        // The status check runs first, so a success reply posts SUCCESS even if it
                        // also carries a data value.
                        if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            EventBus.getDefault().post(new TokenPair(AppConstants.SUCCESS, null));

                        }
                        else if (responseJson.has("data") && !responseJson.isNull("data")) {

                            // A non-null data value is passed on as the error text, for example a
                            // reply with data "Already a member" posts ERROR with that string.
                            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, responseJson.getString("data")));

                        }
                        else {

                            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));

                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                        EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));

                    }


                }
                else {

                    EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));

                }
            }
            else {
                EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
            }

        }
        catch (SocketTimeoutException e) {
            // SocketTimeoutException is caught before Exception because it is a subclass; here
            // both handlers post the same ERROR event.
            e.printStackTrace();
            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
        }
        catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun() catches every Exception itself, so only throwables that are not Exceptions can
        // reach this method.
        return null;
    }


}
