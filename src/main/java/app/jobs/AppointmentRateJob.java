package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.NameHolder2;
import com.birbit.android.jobqueue.RetryConstraint;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Background job that posts an appointment rating and reports the outcome as a NameHolder2 event.
 */
public class AppointmentRateJob extends BaseJob {

    private static final String TAG = "w6";
    private static final AtomicInteger serialCounter = new AtomicInteger(0);
    /**
     * Each new instance takes the next serial, so only the newest job matches the shared counter
     * and older ones return without work.
     */
    private final int jobSerial = serialCounter.incrementAndGet();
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
        if (jobSerial != serialCounter.get()) {
            return;
        }

        // Bounds the invalid-token path to one refresh and one re-run per instance.
        attempts++;

        try {

            a0_2 client = new a0_2.a_2()

                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            String url = AppConstants.BASE_URL + AppConstants.GET_APPOINTMENT_RATE;


            y_2 HTML = y_2.g("application/json; charset=utf-8");
            SharedPreferences settings = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Body is plain JSON built by hand; rating and comment go through JSONObject.quote so
            // quotes and backslashes in user text keep the JSON valid. The id and thumbs values
            // are sent as strings, e.g. id 42 becomes "42".
            d0_2 formBody = d0_2.d(HTML, "{\"id\":\"" + appointmentId +
                    "\", " +
                    "\"rating\":" + JSONObject.quote(rating) + "," +
                    "\"comment\":" + JSONObject.quote(comment) + "," +
                    " \"doctorThumbsUp\":\"" + doctorThumbsUp + "\"," +
                    " \"hospitalThumbsUp\":\"" + hospitalThumbsUp + "\"" +
                    "}");

            // Unlike the other jobs, this request and reply are not encrypted.
            String res = client.b(new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, settings.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(formBody)
                    .s(url)
                    .b()).i().a().E();

            if (!res.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject jObjectRes = new JSONObject(res);

                // Any status value, success or not, is forwarded as the event code.
                if (jObjectRes.has("status")) {

                    String status = jObjectRes.getString("status");
                    // getString throws if data is absent, which lands in the catch and reports
                    // ERROR even when a status was present.
                    jObjectRes.getString("data");

                    NameHolder2 codeParam = new NameHolder2(status);
                    c_2.c().l(codeParam);

                } else if (jObjectRes.has("error") && jObjectRes.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                    // attempts reaches 2 after one refresh, so a repeated invalid token is
                    // reported as ERROR.
                    if (attempts < 2) {

                        if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // those with superseded jobs will be ignored in next run
                            onRun();
                        } else {
                            NameHolder2 codeParam = new NameHolder2(AppConstants.INVALID_TOKEN);
                            c_2.c().l(codeParam);
                        }

                    } else {
                        NameHolder2 codeParam = new NameHolder2(AppConstants.ERROR);
                        c_2.c().l(codeParam);
                    }

                } else {

                    NameHolder2 codeParam = new NameHolder2(AppConstants.ERROR);
                    c_2.c().l(codeParam);
                }

            } else {

                NameHolder2 codeParam = new NameHolder2(AppConstants.TEMPORARILY_UNAVAILABLE);
                c_2.c().l(codeParam);

            }

        } catch (Exception e) {

            e.printStackTrace();

            NameHolder2 code = new NameHolder2(AppConstants.ERROR);
            c_2.c().l(code);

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
