/*
 * Saves a foreign cash transfer as a favourite under a nickname, as a background queue job, and
 * posts the outcome on the default EventBus as an OptionRecord. Every record carries the caller's
 * resultCode and Beneficiary unchanged. onRun sends the nickname and the transfer push id as an
 * encrypted JSON body by PUT with the stored access token. It maps the decrypted reply to SUCCESS,
 * ERROR, FAILED, INVALID_TOKEN or a timeout status. An invalid-token reply triggers one refresh
 * through BaseJob's refreshAuthToken and a rerun of onRun. The newest-instance rule applies per
 * transfer push id, through a static map.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.OptionRecord;
import app.model.Beneficiary;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class SaveForeignFavouriteJob extends BaseJob {
    private static final String TAG = "SaveForeignFavouriteJob";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Maps each push id to the instance id of the last job built for it, and a later job for the
     * same id overwrites the entry. For example, jobs 3 and 5 for push id 7 leave 7→5, while job 4
     * for push id 9 is unaffected. Jobs 4 and 5 then run and job 3 returns.
     */
    private static final ConcurrentHashMap<Integer, Integer> latestInstanceByPushId = new ConcurrentHashMap<>();
    private final int instanceId;
    private final int foreignPushId;
    private final String nickName;
    private final int resultCode;
    private final Beneficiary callback;
    /**
     * Counts runs that passed the check, including the rerun after a token refresh. The
     * invalid-token branch reads it.
     */
    private int retryCount = 0;

    public SaveForeignFavouriteJob(int foreignPushId,
                                   String nickName,
                                   int resultCode,
                                   Beneficiary callback) {
        // Only the newest SaveForeignFavouriteJob for a given transfer runs; older instances for
        // that transfer return silently and their callback gets no event.
        this.instanceId = instanceCounter.incrementAndGet();
        latestInstanceByPushId.put(foreignPushId, this.instanceId);
        this.foreignPushId = foreignPushId;
        this.nickName = nickName;
        this.resultCode = resultCode;
        this.callback = callback;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type for this transfer does any work
        if (!Integer.valueOf(instanceId).equals(latestInstanceByPushId.get(foreignPushId))) {
            return;
        }
        retryCount += 1;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sharedPreferences.getString(AppConstants.DEVICE_ID, "");

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.PUT_FOREIGN_MT_SAVE_FAVOURITES;
            JSONObject requestJSON = new JSONObject();
            // The push id goes into the body as a JSON number, not as a string.
            requestJSON.put("nick_name", nickName);
            requestJSON.put("foreign_cash_transfer_push_id", foreignPushId);
            RequestBody body = RequestBody.create(mediaType, CryptoUtils.encrypt(requestJSON.toString()));
            Log.d(TAG, "PUT_FOREIGN_MT_SAVE_FAVOURITES url: " + url);
            Log.d(TAG, "PUT_FOREIGN_MT_SAVE_FAVOURITES body: " + requestJSON);
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url)
                    .build();
            Response response = httpClient.newCall(request).execute();
            final String result = CryptoUtils.decrypt(response.body().string());
            Log.d(TAG, "PUT_FOREIGN_MT_SAVE_FAVOURITES result: " + result);
            if (result == null) {
                EventBus.getDefault().post(new OptionRecord(AppConstants.ERROR, null, resultCode, callback));
            } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new OptionRecord(AppConstants.ERROR, null, resultCode, callback));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // A SUCCESS status without usable data is reported as ERROR, with an empty
                        // string rather than null as its message.
                        if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                            String item = jsonObject.getString("data");
                            EventBus.getDefault().post(new OptionRecord(AppConstants.SUCCESS, item, resultCode, callback));
                        } else {
                            EventBus.getDefault().post(new OptionRecord(AppConstants.ERROR, "", resultCode, callback));
                        }

                    } else if (jsonObject.has("message") && jsonObject.getString("message") != null) {
                        EventBus.getDefault().post(new OptionRecord(
                                AppConstants.ERROR, jsonObject.getString("message"), resultCode, callback));
                    } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // retryCount is 1 on the first run and 2 on the rerun, so at most one
                        // token refresh happens per job. A second invalid-token reply posts ERROR.
                        if (retryCount < 2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // The rerun passes through the per-push-id check again. If a newer
                                // job for the same transfer was made during the refresh, the rerun
                                // returns and this job posts nothing.
                                onRun();
                            } else {
                                EventBus.getDefault().post(new OptionRecord(
                                        AppConstants.INVALID_TOKEN, null, resultCode, callback));
                            }
                        } else {
                            EventBus.getDefault().post(new OptionRecord(
                                    AppConstants.ERROR, null, resultCode, callback));
                        }
                    } else {
                        // Any other non-success reply, including one that carries data, is
                        // reported as FAILED with no message.
                        EventBus.getDefault().post(new OptionRecord(
                                AppConstants.FAILED, null, resultCode, callback));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new OptionRecord(AppConstants.ERROR, null, resultCode, callback));
                }
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new OptionRecord("mcash_account_validation_timeout", null,
                    resultCode, callback));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new OptionRecord(AppConstants.ERROR, null, resultCode, callback));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * onRun catches every Exception, so only a non-Exception Throwable, such as an Error, reaches
     * this method.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
