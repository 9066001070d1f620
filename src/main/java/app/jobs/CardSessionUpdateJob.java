/*
 * Sends a PUT with a session id and card id to a server endpoint and reports the outcome as a
 * TargetHolder event on the default EventBus. The constructor stamps each instance from a
 * class-wide counter, and onRun compares that stamp with the counter, so only the most recently
 * created instance in this process does network work. Each path past that check posts a
 * TargetHolder carrying the server's status, TEMPORARILY_UNAVAILABLE or ERROR. Unlike the other
 * jobs here, it extends Job directly and has no token-refresh step.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TargetHolder;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class CardSessionUpdateJob extends Job {
    private static final String TAG = "CardSessionUpdateJob";

    private final String sessionId;

    private final String cardId;

    private final String label;

    private final int cardType;

    private final int sequence;

    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    public CardSessionUpdateJob(String sessionID, String cardID, String label,int cardType) {
        // Priority 1. requireNetwork keeps the queue from running it without a connection, and
        // persist has the queue store it so it can outlive the process, which is the case the
        // stale check in onRun allows for.
        super(new Params(1).requireNetwork().persist());
        // Sequence numbers start at 1, so a counter of 0 in onRun can only mean that no instance
        // was built in the current process.
        this.sequence = instanceCounter.incrementAndGet();

        this.sessionId = sessionID;
        this.cardId = cardID;

        this.label = label;

        this.cardType = cardType;
    }

    @Override
    public void onAdded() {
        // Do Nothing
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Do Nothing
    }

    @Override
    public void onRun() throws Throwable {
        // A newer job of this class has been created since this one, so this stale run exits
        // without sending or posting anything; a job restored from an earlier process runs while
        // none has been created in this one.
        if(instanceCounter.get()!=0 && sequence!=instanceCounter.get()) return;

        try {
            TimeUnit to = TimeUnit.SECONDS;
            OkHttpClient mClient = new OkHttpClient.Builder()
                    .connectTimeout(60, to)
                    .writeTimeout(60, to)
                    .readTimeout(60, to)
                    .build();

            // cardType is sent as the type query value; for example, 2 gives ...?type=2 after the
            // endpoint path.
            String url = AppConstants.BASE_URL + AppConstants.MPG_CARGILLS_SESSION_UPDATE_WITH_CARD_V2 + "?type="+cardType;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Both ids pass through CryptoUtils.encrypt before being placed in the JSON text, and the
            // whole text passes through it again, so the body is transformed twice.
            RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), CryptoUtils.encrypt("{\"sessionId\":\""+ CryptoUtils.encrypt(sessionId)+"\",\"cardId\":\""+CryptoUtils.encrypt(cardId)+"\"}"));

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(requestBody)
                    .url(url)
                    .build();

            // A null body makes body().string() throw, and the outer catch turns that into ERROR.
            String responseJSONString = CryptoUtils.decrypt(mClient.newCall(request).execute().body().string());

            // This is a plain substring test on the whole decrypted text, so the marker anywhere
            // in the reply skips JSON parsing.
            if (!responseJSONString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                try {

                    JSONObject jsonObject = new JSONObject(responseJSONString);
                    // getString throws when the key is absent, which sends control to the inner
                    // catch and an ERROR event.
                    String status = jsonObject.getString("status");


                    if (status!=null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new TargetHolder(status));
                    } else {
                        EventBus.getDefault().post(new TargetHolder(status));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new TargetHolder(AppConstants.ERROR));
                }
            } else {
                EventBus.getDefault().post(new TargetHolder(AppConstants.TEMPORARILY_UNAVAILABLE));
            }

        } catch (Exception e) {
            EventBus.getDefault().post(new TargetHolder(AppConstants.ERROR));
        }
    }

    /**
     * Exceptions from building, sending and parsing are caught inside onRun, so they do not reach
     * this hook.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
