/*
 * Loads the influencer earnings list and posts it as a TaggedListing event. The job has priority
 * 1, needs network and is persisted. onRun sends an authorized GET with no query parameters and
 * parses the reply as plain JSON, with no CryptoUtils step. From each entry only phoneNumber and
 * pointsEarned are copied into a BaseRecord. Failures post ERROR or TEMPORARILY_UNAVAILABLE with a
 * null list.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.TaggedListing;
import app.model.BaseRecord;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.INFLUENCER_EARNING_API;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class InfluencerEarningsJob extends Job {

    private static final String TAG = "InfluencerEarningsJob";

    /**
     * All instances share this counter, and each constructor takes the next value, so only the
     * newest instance passes the check in onRun.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    private final int jobId;
    private final int requestCode;

    public InfluencerEarningsJob(
            int requestCode
    ) {
        // Params(1) gives priority 1, requireNetwork waits for a connection, and persist stores
        // the job in the queue.
        super(new Params(1).requireNetwork().persist());
        this.jobId = idCounter.incrementAndGet();
        this.requestCode = requestCode;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Returns without posting unless this is the most recently constructed
        // InfluencerEarningsJob. The counter is at least 1 once any instance exists.
        if (idCounter.get() != 0 && this.jobId != idCounter.get()) return;
        try {
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url;

            url = BASE_URL + INFLUENCER_EARNING_API;

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            // Blocks for up to the 60-second timeouts. Connection or read failures reach the outer
            // catch and post ERROR.
            String payload = client.newCall(request).execute().body().string();
            // The checks run in order: null first, then a substring match for the unavailable
            // marker, then JSON parsing.
            if (payload == null) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedListing(AppConstants.ERROR, null));
            } else if (payload.contains(TEMPORARILY_UNAVAILABLE)) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedListing(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    // getString throws if "status" is absent, and the catch reports that as ERROR.
                    // There is no invalid-token handling, so a rejected token also ends as ERROR.
                    String status = jsonObject.getString("status");

                    if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        jsonObject.getString("data");
                        // "data" must be a JSON array. A missing or non-array value throws and
                        // becomes ERROR.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        List<BaseRecord> records = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            String phoneNumber = object.getString("phoneNumber");
                            String pointsEarned = object.getString("pointsEarned");
                            // phoneNumber and pointsEarned are kept as strings from the reply. The
                            // 0 and empty strings fill the remaining constructor arguments. A
                            // missing key in any element throws and discards the whole list.
                            records.add(new BaseRecord(0, "", phoneNumber, pointsEarned, ""));
                        }
                        // Posts the server's status text as received, together with the records in
                        // reply order.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedListing(status, records));
                    } else {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedListing(AppConstants.ERROR, null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedListing(AppConstants.ERROR, null));
                }
            }
        } catch (Exception exception) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedListing(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
