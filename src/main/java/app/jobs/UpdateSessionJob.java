/*
 * Posts a session id and card id to one of two session-update endpoints and reports the reply's
 * status as a SingleText event on the default EventBus. The job is built with requireNetwork and
 * persist parameters, so the queue waits for a network and keeps the job stored until it runs.
 * onRun encrypts each id and builds a small JSON string around them by hand. It then encrypts that
 * string again as the plain-text body, decrypts the reply and forwards its status unchanged.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.SingleText;
import org.greenrobot.eventbus.EventBus;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class UpdateSessionJob extends Job {

    private static final String TAG = "UpdateSessionJob";

    /**
     * Static, so it starts at 0 in each process. While it is still 0, the check in onRun lets the
     * job run whatever its serial.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Fixed at construction. Once the counter is non-zero, only the instance whose serial equals
     * it does the work.
     */
    private final int serial = counter.incrementAndGet();

    private final String sessionId;
    private final String cardId;
    private final String transactionType;

    public UpdateSessionJob(String sessionId, String cardId, String transactionType) {
        super(new Params(1).requireNetwork().persist());
        this.sessionId = sessionId;
        this.cardId = cardId;
        this.transactionType = transactionType;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does the work.
        if (counter.get() != 0 && this.serial != counter.get()) return;

        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()

                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url;
            // Type "55" selects the first endpoint; any other value selects the second. A null
            // transactionType throws here, and the outer catch posts ERROR.
            if (this.transactionType.equalsIgnoreCase("55")) {
                url = AppConstants.BASE_URL + AppConstants.MPG_SESSION_UPDATE;
            } else {
                url = AppConstants.BASE_URL + AppConstants.MPG_SESSION_UPDATE_COM;
            }
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            String eSessionId = CryptoUtils.encrypt(this.sessionId);
            String eCardId = CryptoUtils.encrypt(this.cardId);

            // Built by concatenation, so the encrypted ids must contain no quote or backslash for
            // the result to stay valid JSON.
            String params = "{\"sessionId\":\"" + eSessionId + "\",\"cardId\":\"" + eCardId + "\"}";
            RequestBody body = RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(params));
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            String temp = httpClient.newCall(request).execute().body().string();
            // There is no null test on this value: a null from decrypt throws on contains, and the
            // outer catch posts ERROR.
            String encryptedResult = CryptoUtils.decrypt(temp);
            if (encryptedResult.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new SingleText(AppConstants.TEMPORARILY_UNAVAILABLE));
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(encryptedResult);
                // The server's status text is forwarded as it is. A reply without status throws,
                // and the inner catch posts ERROR.
                String status = jsonObject.getString("status");
                if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                    EventBus.getDefault().post(new SingleText(status));
                } else {
                    EventBus.getDefault().post(new SingleText(status));
                }
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new SingleText(AppConstants.ERROR));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new SingleText(AppConstants.ERROR));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so this is consulted only for a Throwable that is
        // not an Exception.
        return null;
    }

}
