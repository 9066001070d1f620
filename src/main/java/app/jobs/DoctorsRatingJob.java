/*
 * Fetches a doctor's rating at a hospital with a GET and posts it as a
 * GetDoctorRatingWebJobCompletedEvent carrying a status and an int rating. A class-wide counter
 * lets only the most recently created instance in the process send the request. Unlike most
 * neighbouring jobs, it parses the reply body as plain JSON without CryptoUtils. On an
 * invalid-token reply it refreshes the token through BaseJob and re-runs itself, at most once per
 * instance.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.GetDoctorRatingWebJobCompletedEvent;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DoctorsRatingJob extends BaseJob {
    private static final String TAG = "DoctorsRatingJob";

    private final String doctorNo;

    private final String hospitalId;

    /**
     * Counts onRun entries past the staleness check. The recursive call after a refresh raises it,
     * which caps refreshes at one.
     */
    private int retryCount;

    private final int sequence;

    private final static AtomicInteger instanceCounter = new AtomicInteger(0);

    public DoctorsRatingJob(String doctorNo, String hosId){
        // Sequence numbers start at 1, so a counter of 0 in onRun means no instance has been built
        // in this process.
        this.sequence = instanceCounter.incrementAndGet();

        this.doctorNo = doctorNo;
        this.hospitalId = hosId;
    }

    @Override
    public void onAdded() {
        //Do Nothing
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        //Do Nothing
    }

    @Override
    public void onRun() throws Throwable {
        // Returns without posting when a newer instance exists, so a subscriber gets no event from
        // this stale request.
        if(instanceCounter.get()!=0 && sequence!=instanceCounter.get()) return;

        retryCount++;

        try {

            TimeUnit to = TimeUnit.SECONDS;
            OkHttpClient mClient = new OkHttpClient.Builder()
                    .connectTimeout(60, to)
                    .writeTimeout(60, to)
                    .readTimeout(60, to)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // doctorNo and hospitalId are appended to the query string exactly as given; for
            // example, 12 and 3 give ...?docNo=12&hosId=3.
            String url = AppConstants.BASE_URL + AppConstants.GET_DOCTORS_RATING + "?docNo=" + doctorNo + "&hosId=" + hospitalId;

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String responseJSONString = mClient.newCall(request).execute().body().string();

            if (responseJSONString != null) {
                if (!responseJSONString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject responseObject = new JSONObject(responseJSONString);
                        if (responseObject.has("status") && responseObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = responseObject.getString("status");
                            // getInt throws if data is missing or not numeric, which lands in the
                            // catch below and posts ERROR with rating 0.
                            int rating = responseObject.getInt("data");
                            EventBus.getDefault().post(new GetDoctorRatingWebJobCompletedEvent(status, rating));
                        } else if (responseObject.has("error") && responseObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Trace: the first run sets retryCount to 1, and a refresh plus
                            // re-entry makes it 2. A repeated invalid-token reply then posts ERROR
                            // instead of refreshing again.
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    onRun();
                                } else {
                                    // Failure events all carry rating 0, so subscribers must read
                                    // the status before trusting the rating.
                                    EventBus.getDefault().post(new GetDoctorRatingWebJobCompletedEvent(AppConstants.INVALID_TOKEN, 0));
                                }
                            } else {
                                EventBus.getDefault().post(new GetDoctorRatingWebJobCompletedEvent(AppConstants.ERROR, 0));
                            }
                        } else {
                            EventBus.getDefault().post(new GetDoctorRatingWebJobCompletedEvent(AppConstants.ERROR, 0));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new GetDoctorRatingWebJobCompletedEvent(AppConstants.ERROR, 0));
                    }
                } else {
                    EventBus.getDefault().post(new GetDoctorRatingWebJobCompletedEvent(AppConstants.TEMPORARILY_UNAVAILABLE, 0));
                }
            } else {
                EventBus.getDefault().post(new GetDoctorRatingWebJobCompletedEvent(AppConstants.ERROR, 0));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new GetDoctorRatingWebJobCompletedEvent(AppConstants.ERROR, 0));
        }
    }

    /**
     * Exceptions raised while sending or parsing are caught inside onRun, so they do not reach
     * this hook.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
