package app.jobs;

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

import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * Background job that posts the session and card ids for one card type and reports the outcome as
 * a TargetHolder event.
 */
public class CardSessionUpdateJob extends Job {
    private static final String TAG = "l";

    private final String sessionId;

    private final String cardId;

    private final String label;

    private final int cardType;

    private final int sequence;

    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * Each construction bumps the shared counter, so only the most recently built instance will do
     * any work when run.
     */
    public CardSessionUpdateJob(String sessionID, String cardID, String label,int cardType) {
        super(new Params(1).i().h());
        this.sequence = instanceCounter.incrementAndGet();

        this.sessionId = sessionID;
        this.cardId = cardID;

        this.label = label;

        this.cardType = cardType;
    }

    @Override
    public void l() {
        // Do Nothing
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Do Nothing
    }

    @Override
    public void n() throws Throwable {
        // A newer job of this class has been created since this one, so this stale run exits
        // without sending or posting anything.
        if(sequence!=instanceCounter.get()) return;

        try {
            TimeUnit to = TimeUnit.SECONDS;
            a0_2 mClient = new a0_2.a_2()
                    .d(60, to)
                    .O(60, to)
                    .I(60, to)
                    .c();

            // The card type goes into the query string as a plain integer, for example type=2.
            String url = AppConstants.BASE_URL + AppConstants.MPG_CARGILLS_SESSION_UPDATE_WITH_CARD_V2 + "?type="+cardType;

            SharedPreferences sharedPreferences = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, 0);

            // Both ids pass through CryptoUtils.k before being placed in the JSON text, and the
            // whole text passes through it again, so the body is transformed twice.
            d0_2 requestBody = d0_2.d(y_2.g("text/plain; charset=utf-8"), CryptoUtils.k("{\"sessionId\":\""+ CryptoUtils.k(sessionId)+"\",\"cardId\":\""+CryptoUtils.k(cardId)+"\"}"));

            c0_2 request = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .k(requestBody)
                    .s(url)
                    .b();

            String responseJSONString = CryptoUtils.i(mClient.b(request).i().a().E());

            // A body holding the unavailable marker anywhere is reported as such without being
            // parsed.
            if (!responseJSONString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                try {

                    JSONObject jsonObject = new JSONObject(responseJSONString);
                    String status = jsonObject.getString("status");


                    // Both branches post the same event carrying the raw status, so success and
                    // failure differ only by the status text.
                    if (status!=null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        c_2.c().l(new TargetHolder(status));
                    } else {
                        c_2.c().l(new TargetHolder(status));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A body that is not JSON or lacks "status" ends up here as a generic error.
                    c_2.c().l(new TargetHolder(AppConstants.ERROR));
                }
            } else {
                c_2.c().l(new TargetHolder(AppConstants.TEMPORARILY_UNAVAILABLE));
            }

        } catch (Exception e) {
            c_2.c().l(new TargetHolder(AppConstants.ERROR));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returning null leaves the retry decision to the job queue, because every failure is
        // already caught above and turned into an event.
        return null;
    }
}
