/*
 * Posts a daily-gift id as JSON with the stored access token and reports the reply's "data" string
 * on the default EventBus as a NamePairC. The body is sent and read as plain JSON without
 * encryption. A successful reply yields the server's status and the data text. The marker,
 * non-success and invalid-token paths yield a status constant with a null value, while parsing and
 * transport exceptions post a pair whose status is also null. A static serial counter lets only
 * the newest instance run, and an attempt counter allows one token refresh followed by a recursive
 * rerun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import app.events.NamePairC;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PostDailyGiftsJob extends BaseJob {

    private static final String TAG = "PostDailyGiftsJob";

    /**
     * Bumped by each constructor, so a job sends its request only when no newer job of this class
     * has been created.
     */
    private static final AtomicInteger serialCounter = new AtomicInteger(0);

    private final int jobSerial;
    private final int giftId;
    /**
     * Counts entries into onRun past the serial check, including the rerun after a refresh.
     */
    private int attemptCount;

    public PostDailyGiftsJob(int giftId) {
        super();
        this.jobSerial = serialCounter.incrementAndGet();
        this.giftId = giftId;
    }

    @Override
    public void onAdded() { }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type runs.
        if (serialCounter.get() != 0 && jobSerial != serialCounter.get()) return;
        // Counted before the request so the rerun sees 2 and a second invalid-token reply posts
        // ERROR.
        attemptCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_DAILY_GIFTS;

            // The id is quoted as a JSON string: giftId 7 gives the body {"id":"7"}, and -1 gives
            // {"id":"-1"}.
            String requestBodyText = "{" +
                    "\"id\":" +
                    "\"" + giftId + "\"" +
                    "}";
            // Sent unencrypted as UTF-8 JSON.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBodyText);

            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            // Blocking call with 60-second timeouts; a timeout or I/O failure reaches the outer
            // catch.
            String data = client.newCall(request).execute().body().string();

            if (data == null) {
                EventBus.getDefault().post(new NamePairC(AppConstants.ERROR, null));
            }
            else {
                if (data.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new NamePairC(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
                else {
                    try {
                        JSONObject jsonObjectData = new JSONObject(data);

                        if (jsonObjectData.has("status") && jsonObjectData.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObjectData.getString("status");
                            // Throws into the catch below if the reply has no "data" field, even
                            // though the status was a success.
                            String value = jsonObjectData.getString("data");
                            EventBus.getDefault().post(new NamePairC(status, value));
                        }
                        else if (jsonObjectData.has("error") && jsonObjectData.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // Refresh the token and retry once.
                            if (attemptCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun repeats the newest-job check and does nothing if a
                                    // newer job has been created meanwhile.
                                    onRun();
                                }
                                else {
                                    EventBus.getDefault().post(new NamePairC(AppConstants.INVALID_TOKEN, null));
                                }
                            }
                            else {
                                EventBus.getDefault().post(new NamePairC(AppConstants.ERROR, null));
                            }
                        }
                        else {
                            EventBus.getDefault().post(new NamePairC(AppConstants.ERROR, null));
                        }
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                        // Unlike the branches above, exceptions are reported with a null status,
                        // so subscribers have to handle a null first value.
                        EventBus.getDefault().post(new NamePairC(null, null));
                    }
                }
            }
        } catch (Exception ex) {
            EventBus.getDefault().post(new NamePairC(null, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Consulted only if onRun throws, which its catch blocks limit to throwables that are not
        // Exceptions.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }
}
