/*
 * Fetches the fund transfer fee table from the server as a background job and reports the outcome
 * on the default EventBus as a NamePairE. A run builds an HTTP client, sends a GET carrying the
 * stored access token, and decrypts the reply. On a success status it saves the reply's data array
 * into shared preferences before posting. The static counter shared by all instances lets a newer
 * job make older queued ones skip their work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NamePairE;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FundTransferFeesJob extends Job {

    private static final String TAG = "FundTransferFeesJob";
    /**
     * Counts the jobs constructed in this process. It starts from zero again after a restart,
     * while a persisted job keeps the id it was given.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;

    public FundTransferFeesJob() {
        // Priority 1, held until a network is available, and saved so the queue can restore it
        // after the process ends.
        super(new Params(1).requireNetwork().persist());
        instanceId = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // A job superseded by a newer one skips its work; a restored job whose id is not below
        // the counter still runs.
        if (instanceId < instanceCounter.get()) {
            return;
        }
        NamePairE namePair = null;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS).build();

            // The same preference file supplies the access token for the header and receives the
            // fee data on success.
            SharedPreferences sp = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            String URL = AppConstants.BASE_URL
                    + AppConstants.GET_FUND_TRANSFER_FEES;

            Log.d(TAG, "GET_FUND_TRANSFER_FEES url: " + URL);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sp.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(URL)
                    .build();

            // Blocking call on the job thread. A transport failure or a missing body throws, and
            // the outer catch posts ERROR.
            String responseBody = client.newCall(request).execute().body().string();
            responseBody = CryptoUtils.decrypt(responseBody);
            Log.d(TAG, "GET_FUND_TRANSFER_FEES Response: " + responseBody);

            if (responseBody != null) {
                // Matched as a substring of the decrypted text before any JSON parsing, so such a
                // body never reaches the parser.
                if (responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    namePair = new NamePairE(AppConstants.TEMPORARILY_UNAVAILABLE, null);
                } else {
                    try {
                        JSONObject jResponse = new JSONObject(responseBody);
                        // getString throws when "status" is absent, so such a reply ends in the
                        // catch below as ERROR. On success the posted status keeps the server's
                        // casing.
                        String status = jResponse.getString("status");

                        if (status != null
                                && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            if (jResponse.has("data")) {
                                // Saved as the array's JSON text. commit writes synchronously
                                // before the event is posted. A success reply without "data" still
                                // posts success and leaves the previously stored value in place.
                                editor.putString("FUND_TRANSFER_FEES_DATA",
                                        jResponse.getJSONArray("data").toString());
                                editor.commit();
                            }
                            namePair = new NamePairE(status, null);
                        } else {
                            namePair = new NamePairE(AppConstants.ERROR, null);
                        }

                        EventBus.getDefault().post(namePair);
                        // Returning here stops the post at the end of the outer block from sending
                        // a second event for a parsed reply.
                        return;

                    } catch (Exception e) {
                        e.printStackTrace();
                        namePair = new NamePairE(AppConstants.ERROR, null);
                    }
                }
            } else {
                namePair = new NamePairE(AppConstants.ERROR, null);
            }

            // Reached for the unavailable text, a null decrypted body, or a parse failure.
            EventBus.getDefault().post(namePair);
        } catch (Exception e) {
            EventBus.getDefault().post(new NamePairE(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself and reports it as an event, so only throwables that
        // are not Exceptions reach this method.
        return null;
    }
}
