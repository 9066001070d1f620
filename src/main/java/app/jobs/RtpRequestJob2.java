/*
 * Fetches a single record by id from the GET_RTP_REQUEST endpoint and posts the outcome on the
 * default EventBus as a NamedPayload. On success the payload is the raw data JSONObject, left for
 * the subscriber to read. onRun sends an authorised GET, decrypts the body, and branches on the
 * unavailable marker, the status field and an INVALID_TOKEN error. One try block covers the whole
 * run, so any exception posts ERROR. A rejected token leads to one refresh and a rerun, and a
 * static counter lets only the newest instance do any work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedPayload;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.GET_RTP_REQUEST;
import static app.config.AppConstants.INVALID_TOKEN;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class RtpRequestJob2 extends BaseJob {

    private static final String TAG = RtpRequestJob2.class.getSimpleName();
    /**
     * Bumped on each construction; it holds the newest job's ticket.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Compared against the counter when the job runs; an older ticket makes onRun return without
     * posting.
     */
    private final int jobTicket = requestCounter.incrementAndGet();

    private final String rtpId;

    /**
     * Counts onRun passes, including the rerun after a refresh.
     */
    private int retries;

    public RtpRequestJob2(String rtpId) {
        this.rtpId = rtpId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // only the most recently created job of this type does any work
        if (requestCounter.get() != 0 && jobTicket != requestCounter.get()) {
            return;
        }

        retries++;

        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // rtpId is appended as given; for example, id 42 gives "...?id=42".
            String url = BASE_URL + GET_RTP_REQUEST + "?id=" + rtpId;

            Log.d(TAG, "GET_RTP_REQUEST url: " + url);

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            MediaType.parse("text/plain; charset=utf-8");

            String encresult = client.newCall(new Request.Builder()
                    .addHeader(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build()).execute().body().string();
            String result = CryptoUtils.decrypt(encresult);

            Log.d(TAG, "GET_RTP_REQUEST result: " + result);

            // A null decrypted result throws here and falls to the catch, which posts ERROR.
            if (result.contains(TEMPORARILY_UNAVAILABLE)) {

                EventBus.getDefault().post(new NamedPayload(TEMPORARILY_UNAVAILABLE, null));

                return;
            }

            // A body that is not a JSON object throws into the same catch.
            JSONObject jsonObject = new JSONObject(result);

            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {

                String status = jsonObject.getString("status");
                JSONObject data = jsonObject.getJSONObject("data");

                // A missing or non-object data key throws before this post, so success always
                // carries a JSONObject payload.
                EventBus.getDefault().post(new NamedPayload(status, data));

            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {

                // Trace: the first pass has retries 1 and refreshes; the rerun has 2 and posts
                // ERROR if the token is still rejected.
                if (retries < 2) {

                    // refresh the access token and run again
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {

                        onRun();
                    } else {

                        EventBus.getDefault().post(new NamedPayload(INVALID_TOKEN, null));
                    }
                } else {

                    EventBus.getDefault().post(new NamedPayload(ERROR, null));
                }
            } else {

                EventBus.getDefault().post(new NamedPayload(ERROR, null));
            }

        } catch (Exception e) {
            e.printStackTrace();

            // Reached for network, decryption, parsing and null-body failures alike.
            EventBus.getDefault().post(new NamedPayload(ERROR, null));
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
