/*
 * Encrypts a request string built by the caller, posts it to the save-get-paid-favourites
 * endpoint, and reports the result as a CountedName event on the default EventBus. When the server
 * answers with an invalid-token error, onRun asks refreshAuthToken for a new token and calls
 * itself once more; the per-instance runCount stops it after the second attempt. A static counter
 * shared by all instances means only the newest job sends anything.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.CountedName;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class GetPaidFavouritesJob extends BaseJob {
    private final String payload;
    private static final String TAG = "GetPaidFavouritesJob";
    private static final AtomicInteger jobSequence = new AtomicInteger(0);
    private final int jobId = jobSequence.incrementAndGet();
    private int runCount;

    /**
     * The string is sent exactly as given, after encryption; this class does not build or check
     * its JSON.
     */
    public GetPaidFavouritesJob(String jsonRequest) {
        payload = jsonRequest;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (jobSequence.get() != 0 && jobId != jobSequence.get()) {
            return;
        }
        // Counts attempts on this instance, including the recursive call after a token refresh:
        // the first run sees 1 and the retry sees 2.
        runCount++;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_SAVE_GET_PAID_FAVOURITES;
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(MEDIA_TYPE, CryptoUtils.encrypt(payload));
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String responseString = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());
            // The temporarily-unavailable marker is checked before parsing and posts its own
            // TEMPORARILY_UNAVAILABLE label rather than ERROR.
            if (!responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObject = new JSONObject(responseString);
                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    String status = jsonObject.getString("status");
                    EventBus.getDefault().post(new CountedName(status, 0));
                }
                else {
                    // Only an invalid-token error triggers a refresh; any other non-success reply
                    // posts ERROR.
                    if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // Refresh the token and run once more before giving up
                        if (runCount < 2) {
                            // Example: the first reply is invalid-token with runCount 1, the
                            // refresh succeeds, and onRun runs again with runCount 2; a second
                            // invalid-token reply then fails 2 < 2 and posts ERROR.
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // The nested run repeats the newest-job check, so a job superseded
                                // during the refresh stops without posting; return keeps this
                                // frame from posting a second event.
                                onRun();
                                return;
                            } else {
                                // A null or failed refresh is reported as INVALID_TOKEN, which
                                // lets subscribers tell it apart from a second rejection, reported
                                // as ERROR.
                                EventBus.getDefault().post(new CountedName(AppConstants.INVALID_TOKEN, 0));
                            }
                        } else {
                            EventBus.getDefault().post(new CountedName(AppConstants.ERROR, 0));
                        }

                    }
                    else EventBus.getDefault().post(new CountedName(AppConstants.ERROR, 0));
                }
            }
            else EventBus.getDefault().post(new CountedName(AppConstants.TEMPORARILY_UNAVAILABLE, 0));
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception, including a JSON parse failure, ends as an ERROR event.
            EventBus.getDefault().post(new CountedName(AppConstants.ERROR, 0));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so only non-Exception throwables can reach this
        // hook.
        return null;
    }
}
