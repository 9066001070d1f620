/*
 * Posts an appointment rating (id, rating, comment and two thumbs-up flags) as plain JSON to the
 * rating endpoint. The outcome is reported only by posting a NameHolder2 event on the default
 * EventBus, never by a return value or a thrown exception. Each run first compares a class-wide
 * serial so that only the newest instance sends anything. It then builds a client, attaches the
 * stored access token and sorts the raw reply into a status. An INVALID_TOKEN error allows at most
 * one token refresh followed by a recursive rerun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.NameHolder2;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AppointmentRateJob extends BaseJob {

    private static final String TAG = "AppointmentRateJob";
    /**
     * Shared by all instances and bumped by each constructor, so it holds the serial of the newest
     * job built in this process; onRun compares against it.
     */
    private static final AtomicInteger serialCounter = new AtomicInteger(0);
    private final int jobSerial = serialCounter.incrementAndGet();
    /**
     * Counts runs of this instance, including the recursive rerun after a token refresh. The
     * refresh is only tried while this is below 2, so a second INVALID_TOKEN reply posts ERROR.
     */
    private int attempts;

    private final int appointmentId;
    private final String rating;
    private final String comment;
    private final int doctorThumbsUp;
    private final int hospitalThumbsUp;

    public AppointmentRateJob(int appointmentId, String rating, String comment, int doctorThumbsUp, int hospitalThumbsUp) {
        this.appointmentId = appointmentId;
        this.rating = rating;
        this.comment = comment;
        this.doctorThumbsUp = doctorThumbsUp;
        this.hospitalThumbsUp = hospitalThumbsUp;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {


        // only the most recently created job of this type does any work
        if (serialCounter.get() != 0 && jobSerial != serialCounter.get()) {
            return;
        }

        attempts++;

        try {

            // A fresh client is built on every run, with 60-second connect, write and read
            // timeouts.
            OkHttpClient client = new OkHttpClient.Builder()

                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.GET_APPOINTMENT_RATE;


            MediaType HTML = MediaType.parse("application/json; charset=utf-8");
            SharedPreferences settings = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // The body is concatenated by hand, and only rating and comment go through
            // JSONObject.quote for escaping. For id 42, rating "5", comment "ok" and flags 1 and 0
            // it yields {"id":"42", "rating":"5","comment":"ok", "doctorThumbsUp":"1",
            // "hospitalThumbsUp":"0"}, so the numbers are sent as strings.
            RequestBody formBody = RequestBody.create(HTML, "{\"id\":\"" + appointmentId +
                    "\", " +
                    "\"rating\":" + JSONObject.quote(rating) + "," +
                    "\"comment\":" + JSONObject.quote(comment) + "," +
                    " \"doctorThumbsUp\":\"" + doctorThumbsUp + "\"," +
                    " \"hospitalThumbsUp\":\"" + hospitalThumbsUp + "\"" +
                    "}");

            // The stored access token goes in the authorization header, or an empty string when
            // none is saved. The reply is read synchronously and, unlike in the encrypted jobs, is
            // not decrypted.
            String res = client.newCall(new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, settings.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(formBody)
                    .url(url)
                    .build()).execute().body().string();

            // This is a substring test on the raw reply. When it matches, the reply is not parsed
            // and TEMPORARILY_UNAVAILABLE is posted instead.
            if (!res.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject jObjectRes = new JSONObject(res);

                if (jObjectRes.has("status")) {

                    // Any status value is forwarded as it is, not just SUCCESS.
                    String status = jObjectRes.getString("status");
                    // The value is discarded, but getString throws when data is absent, so such a
                    // reply falls to the catch block and posts ERROR.
                    jObjectRes.getString("data");

                    NameHolder2 codeParam = new NameHolder2(status);
                    EventBus.getDefault().post(codeParam);

                } else if (jObjectRes.has("error") && jObjectRes.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                    if (attempts < 2) {

                        // This is a synchronous refresh from BaseJob. A null result or a
                        // non-SUCCESS status posts INVALID_TOKEN instead of retrying.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // those with superseded jobs will be ignored in next run
                            onRun();
                        } else {
                            NameHolder2 codeParam = new NameHolder2(AppConstants.INVALID_TOKEN);
                            EventBus.getDefault().post(codeParam);
                        }

                    } else {
                        NameHolder2 codeParam = new NameHolder2(AppConstants.ERROR);
                        EventBus.getDefault().post(codeParam);
                    }

                } else {

                    NameHolder2 codeParam = new NameHolder2(AppConstants.ERROR);
                    EventBus.getDefault().post(codeParam);
                }

            } else {

                NameHolder2 codeParam = new NameHolder2(AppConstants.TEMPORARILY_UNAVAILABLE);
                EventBus.getDefault().post(codeParam);

            }

        } catch (Exception e) {

            e.printStackTrace();

            // Any exception, whether from the network call, JSON parsing or the rerun, is reduced
            // to a single ERROR event.
            NameHolder2 code = new NameHolder2(AppConstants.ERROR);
            EventBus.getDefault().post(code);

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
