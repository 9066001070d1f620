/*
 * Asks the server to delete one foreign favourite by id and reports the outcome on EventBus as a
 * TextValue. onRun appends the id to the delete path, sends an authorized DELETE whose text body
 * is an encrypted empty JSON object, decrypts the reply and maps it to one event: the success
 * status, a temporarily-unavailable marker, an invalid-token marker, a generic error, or a null
 * value when an exception escapes outside the parsing step. One token refresh is allowed through
 * the base job, followed by a recursive rerun, and a static counter lets only the newest instance
 * act.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.TextValue;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DeleteForeignFavouritesJob extends BaseJob {
    private static final String TAG = "DeleteForeignFavouritesJob";

    private final int favouriteId;
    /**
     * Per-class construction counter; a newer DeleteForeignFavouritesJob makes every older one
     * return early, while CheckBinJob instances do not affect it.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId = instanceCounter.incrementAndGet();
    /**
     * Counts onRun entries for this instance, the token-refresh rerun included, so at most one
     * refresh happens.
     */
    private int attempts;

    public DeleteForeignFavouritesJob(int favouriteId){
        this.favouriteId = favouriteId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this kind does any work
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            // An older instance returns here and posts no TextValue at all.
            return;
        }
        attempts++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // The integer id is appended in decimal right after the path, e.g. id 42 makes the URL
            // end in 42.
            String url = AppConstants.BASE_URL + AppConstants.DELETE_FOREIGN_MT_FAVOURITES + favouriteId;

            MediaType mediaType = MediaType.get("text/plain; charset=utf-8");

            SharedPreferences sp = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,Context.MODE_PRIVATE);

            // The body is the encrypted form of the empty object "{}", sent as plain text with the
            // DELETE.
            String payload = CryptoUtils.encrypt(new JSONObject().toString());

            RequestBody body = RequestBody.create(mediaType, payload);

            // The access token from shared preferences goes in the authorization header, or an
            // empty string when none is saved.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,sp.getString(AppConstants.ACCESS_TOKEN,""))
                    .delete(body).url(url).build();

            Call call = client.newCall(request);
            Response response = call.execute();
            ResponseBody responseBody = response.body();

            // Unlike the BIN check, the reply is decrypted before any test; if decryption throws,
            // the outer catch posts a null value.
            String bodyData = CryptoUtils.decrypt(responseBody.string());

            // A null result from decryption is reported as ERROR.
            if(bodyData != null) {
                // The unavailable marker is searched for in the decrypted text, before JSON
                // parsing.
                if (!bodyData.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject responseJSON = new JSONObject(bodyData);
                        if(responseJSON.has("status") && responseJSON.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // The event carries the server's status string, which matched SUCCESS
                            // ignoring case.
                            EventBus.getDefault().post(new TextValue(responseJSON.getString("status")));
                        }
                        else if(responseJSON.has("error") && responseJSON.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)){
                            // refresh the token and run once more
                            if(attempts < 2){
                                // Trace: attempts is 1 on the first run, so a refresh and rerun
                                // follow; the rerun has attempts 2, and a repeated invalid-token
                                // reply posts ERROR.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){
                                    // The rerun rechecks that this job is still the newest and
                                    // posts its own event; returning stops this run from posting
                                    // more.
                                    onRun();

                                    return;
                                }
                                else{
                                    EventBus.getDefault().post(new TextValue(AppConstants.INVALID_TOKEN));
                                }
                            }else{
                                EventBus.getDefault().post(new TextValue(AppConstants.ERROR));
                            }
                        }
                        else {
                            EventBus.getDefault().post(new TextValue(AppConstants.ERROR));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Malformed decrypted JSON ends here as ERROR.
                        EventBus.getDefault().post(new TextValue(AppConstants.ERROR));
                    }
                } else {
                    EventBus.getDefault().post(new TextValue(AppConstants.TEMPORARILY_UNAVAILABLE));
                }
            }else{
                EventBus.getDefault().post(new TextValue(AppConstants.ERROR));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions outside the parsing step, such as network or decryption failures, post a
            // TextValue holding null rather than ERROR, so subscribers must handle a null value.
            EventBus.getDefault().post(new TextValue(null));
        }
    }
}
