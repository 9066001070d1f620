/*
 * Sends an account id, an amount and a user id to the server, then posts the answer as a TextPairB
 * on the EventBus. It extends Job directly, with params that require network and persistence at
 * priority 1. onRun encrypts each field and then the whole JSON, posts it, and decrypts the reply.
 * A success or error status is forwarded together with the server's data string; every other
 * outcome becomes ERROR with an empty string.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TextPairB;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class JustPayVerifyJob extends Job {

    private static final String TAG = "JustPayVerifyJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int ticket;
    private final String jpUserAccountId;
    private final String transactionAmount;
    private final String jpUserId;
    /**
     * Filled in by onRun; it is null until the first run.
     */
    private SharedPreferences prefs;

    public JustPayVerifyJob(final String jpUserAccountId, final String transactionAmount, final String jpUserId) {
        // Priority 1; the job waits for network and is kept in persistent storage, so it can
        // outlive the process.
        super(new Params(1).requireNetwork().persist());
        this.ticket = instanceCounter.incrementAndGet();
        this.jpUserAccountId = jpUserAccountId;
        this.transactionAmount = transactionAmount;
        this.jpUserId = jpUserId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the latest-created instance proceeds; jobs restored from an earlier process run while
        // none has been created in this one. Older ones return without posting any event.
        if (instanceCounter.get() != 0 && ticket != instanceCounter.get())
            return;

        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_JUST_PAY_VERIFY;

            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            prefs.getString(AppConstants.DEVICE_ID, "");

            final MediaType JSON = MediaType.get("text/plain; charset=utf-8");
            JSONObject json = new JSONObject();
            // Each value is encrypted on its own, and the JSON that holds them is encrypted again
            // for the body.
            json.put("jpUserAccountId", CryptoUtils.encrypt(jpUserAccountId));
            json.put("transactionAmount", CryptoUtils.encrypt(transactionAmount));
            json.put("jpUserId", CryptoUtils.encrypt(jpUserId));

            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(json.toString()));

            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();


            // Blocks until the reply arrives or a 60-second timeout throws; the outer catch turns
            // a timeout into ERROR with an empty string.
            String encryptedResult = httpClient.newCall(httpRequest)
                    .execute()
                    .body()
                    .string();
            String result = CryptoUtils.decrypt(encryptedResult);

            if (result != null) {
                // The marker itself is posted as the status, unlike the null and parse-failure
                // cases, which post ERROR.
                if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new TextPairB(AppConstants.TEMPORARILY_UNAVAILABLE, ""));
                    return;
                }

                try {

                    JSONObject object = new JSONObject(result);

                    if (object.has("status")) {

                        String status = object.getString("status");

                        // A success or error status forwards its "data" value as text: a reply
                        // whose status matches SUCCESS ignoring case, with data "ok", posts that
                        // status with "ok". A status matching neither, such as "pending", posts
                        // ERROR with an empty string.
                        if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // getString throws if data is absent, which sends the reply to the
                            // catch below.
                            String data = object.getString("data");
                            EventBus.getDefault().post(new TextPairB(status, data));
                        } else {
                            if (status.equalsIgnoreCase(AppConstants.ERROR)) {
                                String data = object.getString("data");
                                EventBus.getDefault().post(new TextPairB(status, data));
                            } else {
                                EventBus.getDefault().post(new TextPairB(AppConstants.ERROR, ""));
                            }
                        }

                    } else {
                        // A reply with no status field is treated as an error.
                        EventBus.getDefault().post(new TextPairB(AppConstants.ERROR, ""));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any JSON failure posts ERROR with an empty string, the same event as a null
                    // decryption below.
                    EventBus.getDefault().post(new TextPairB(AppConstants.ERROR, ""));
                }
            } else {
                EventBus.getDefault().post(new TextPairB(AppConstants.ERROR, ""));
            }

        } catch (Exception e) {
            EventBus.getDefault().post(new TextPairB(AppConstants.ERROR, ""));
        }
    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Supplies no retry constraint for any throwable.
        return null;
    }

}
