/*
 * Fetches a single count of deleted cards and delivers it as a CountedLabel2 event on the default
 * EventBus. onRun sends an authorised GET with 60-second connect, write and read timeouts and
 * decrypts the body with CryptoUtils. On success it posts the status with the integer data. Every
 * other outcome posts a count of 0 with an invalid-token, temporarily-unavailable or error label.
 * Only the newest instance does any work, and an invalid-token reply leads to one token refresh
 * and one rerun.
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
import app.events.CountedLabel2;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DeletedCardsJob extends BaseJob {

    private static final String TAG = "DeletedCardsJob";

    private final int jobSerial;
    /**
     * Shared by all instances; each constructor takes the next value, so an earlier job fails the
     * serial check once any later one exists and then ends without posting.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * Raised on each onRun call of this instance: the first pass makes it 1 and the rerun after a
     * refresh makes it 2, which blocks a second refresh.
     */
    private int retryCount;

    public DeletedCardsJob(){
        super();
        jobSerial = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work.
        if (instanceCounter.get() != 0 && jobSerial != instanceCounter.get()) {
            return;
        }

        retryCount++;

        try {

            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60,TimeUnit.SECONDS).build();

            SharedPreferences settings = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = AppConstants.BASE_URL + AppConstants.GET_ALL_DELETED_CARDS;
            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, settings.getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();
            String result = client.newCall(request).execute().body().string();

            // A null from decrypt is reported as an error; the unavailable test below runs on the
            // decrypted text, not on the raw body.
            result = CryptoUtils.decrypt(result);

            if(result != null) {

                if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject object = new JSONObject(result);

                        // Success needs a status equal to AppConstants.SUCCESS, ignoring case; any
                        // other status falls through to the invalid-token test and then to the
                        // generic error label.
                        if (object.has("status") && object.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = object.getString("status");

                            // data must be readable as an int; a missing or non-numeric value
                            // throws, and the inner catch posts the error label with 0.
                            int data = object.getInt("data");
                            EventBus.getDefault().post(new CountedLabel2(status, data));

                        } else if (object.has("error") && object.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Refresh the access token and run again, at most once.
                            if(retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun sends a fresh request; if a newer job was built in
                                    // the meantime, the serial check stops it and nothing is
                                    // posted.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new CountedLabel2(AppConstants.INVALID_TOKEN, 0));
                                }
                            }else EventBus.getDefault().post(new CountedLabel2(AppConstants.ERROR, 0));
                        } else {
                            EventBus.getDefault().post(new CountedLabel2(AppConstants.ERROR, 0));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new CountedLabel2(AppConstants.ERROR, 0));
                    }
                }else EventBus.getDefault().post(new CountedLabel2(AppConstants.TEMPORARILY_UNAVAILABLE, 0));
            }else  EventBus.getDefault().post(new CountedLabel2(AppConstants.ERROR, 0));

        }catch (Exception e){
            // Reached on failures of the request, of reading the body or of decryption; unlike the
            // inner catch, it does not print the stack trace.
            EventBus.getDefault().post(new CountedLabel2(AppConstants.ERROR, 0));

        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
