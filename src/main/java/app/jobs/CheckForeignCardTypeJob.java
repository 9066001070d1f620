/*
 * Asks the server whether a card BIN is foreign and reports the answer only as NameAlias events on
 * the default EventBus, never as a return value. onRun builds a GET request that carries the
 * encrypted BIN and the stored access token. It then turns the reply into one event: a success
 * status with its data, the unavailable marker, an invalid-token status, a generic error, or a
 * parse failure with null fields. On an invalid token it refreshes the token once and reruns
 * itself in place. Only the most recently constructed instance does any work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NameAlias;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class CheckForeignCardTypeJob extends BaseJob {

    /**
     * All instances share this counter, and each construction bumps it, so its current value is
     * the id of the newest job.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    private int runCount;
    private static final String TAG = "CheckForeignCardTypeJob";
    private final String cardBin;

    /**
     * Constructor.
     */
    public CheckForeignCardTypeJob (final String cardBin) {
        super();

        this.cardBin = cardBin;
    }

    @Override
    public void onAdded () {

        // empty
    }

    @Override protected void onCancel (final int cancelReason, final Throwable throwable) {

    }

    @Override public void onRun () throws Throwable {

        // Only the newest instance goes on. If three jobs were built, they got ids 1, 2 and 3 and
        // the counter reads 3, so jobs 1 and 2 return here without posting any event.
        if (jobId != jobCounter.get ()) return;

        // Counts runs of this instance, including the in-place rerun after a token refresh, and is
        // used below to allow that rerun only once.
        runCount++;

        try {

            final OkHttpClient httpClient = new OkHttpClient.Builder()

                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            // The BIN is encrypted and then URL-encoded so the ciphertext stays a single valid
            // query parameter value.
            final String url = AppConstants.BASE_URL + AppConstants.GET_CHECK_FOREIGN_CARDTYPE + "?"

                    + "bin=" + URLEncoder.encode(CryptoUtils.encrypt(cardBin), "utf-8");

            final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            final Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            final String result = httpClient.newCall(request).execute().body().string();

            // A null reply or a reply that contains the marker is reported as unavailable.
            if (result == null) {

                EventBus.getDefault().post(new NameAlias(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                return;

            } else {

                if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    EventBus.getDefault().post(new NameAlias(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                    return;

                } else {

                    try {

                        JSONObject dataObject = new JSONObject(result);

                        // A success status must come with a "data" key. If that key is missing,
                        // getString throws and the catch below posts an event with both fields
                        // null.
                        if (dataObject.has("status") && dataObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            final String status = dataObject.getString("status");
                            final String data = dataObject.getString("data");

                            EventBus.getDefault().post(new NameAlias(status, data));
                        } else {

                            // An error other than invalid token, or a reply with no status at all,
                            // falls through to the generic ERROR event.
                            if (dataObject.has("error") && dataObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                                // retry once after a successful token refresh
                                if (runCount <= 1) {

                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                                        // The rerun calls onRun() directly on this same job, so the
                                        // jobId check still passes and runCount goes up.
                                        onRun();
                                    } else {

                                        // A refresh that returns null or a non-success status is
                                        // reported as INVALID_TOKEN, not as a generic error.
                                        EventBus.getDefault().post(new NameAlias(AppConstants.INVALID_TOKEN, null));
                                    }
                                } else {

                                    EventBus.getDefault().post(new NameAlias(AppConstants.ERROR, null));
                                }
                                // The outer run also returns after the rerun, so it posts nothing
                                // more; the rerun has already posted its own event, unless a newer
                                // job made it return early.
                                return;
                            } else {
                                EventBus.getDefault().post(new NameAlias(AppConstants.ERROR, null));
                                return;
                            }
                        }
                    } catch (Exception e) {

                        // Unlike the outer catch, a reply that is not valid JSON, or that lacks a
                        // field read above, is reported with a null status rather than ERROR.
                        e.printStackTrace();

                        EventBus.getDefault().post(new NameAlias(null, null));
                        return;
                    }
                }
            }
        } catch (Exception e) {

            // This outer catch logs the exception and posts an error status.
            e.printStackTrace();

            EventBus.getDefault().post(new NameAlias(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable (Throwable throwable, int i, int i1) {
        // onRun catches every Exception itself, so this hook only sees throwables that escape
        // those catches.
        return null;
    }
}
