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

/**
 * Fetches influencer earnings and posts them as a TaggedListing; unlike the jobs built on BaseJob
 * it has no token-refresh path.
 */
public class InfluencerEarningsJob extends Job {

    private static final String TAG = "wa";

    private static final AtomicInteger idCounter = new AtomicInteger(0);

    private final int jobId;
    private final int requestCode;

    public InfluencerEarningsJob(
            int requestCode
    ) {
        // Priority 1, with the two builder flags applied to every instance.
        super(new Params(1).i().h());
        this.jobId = idCounter.incrementAndGet();
        this.requestCode = requestCode;
    }

    @Override
    public void l() {
    }

    @Override
    public void n() throws Throwable {
        // An older instance is dropped if a newer InfluencerEarningsJob has been constructed
        // since.
        if (this.jobId != idCounter.get()) return;
        try {
            wg.a0_2 client = new wg.a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();
            String url;

            url = BASE_URL + INFLUENCER_EARNING_API;

            SharedPreferences preferences = b().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            wg.c0_2 request = new wg.c0_2.a_2()
                    .a(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();
            // The response is read as plain JSON here; it is not decrypted like the other jobs.
            String payload = client.b(request).i().a().E();
            if (payload == null) {
                th.c_2.c().l(new TaggedListing(AppConstants.ERROR, null));
            } else if (payload.contains(TEMPORARILY_UNAVAILABLE)) {
                th.c_2.c().l(new TaggedListing(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    // getString throws when status is missing, which lands in the inner catch and
                    // posts ERROR.
                    String status = jsonObject.getString("status");

                    if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // Its return value is unused; it only makes the step fail early if "data"
                        // is absent.
                        jsonObject.getString("data");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        List<BaseRecord> records = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Each entry must have both phoneNumber and pointsEarned; one missing
                            // field fails the whole list with ERROR.
                            String phoneNumber = object.getString("phoneNumber");
                            String pointsEarned = object.getString("pointsEarned");
                            // Only the phone number and points are filled in; the other fields are
                            // left as zero or empty strings.
                            records.add(new BaseRecord(0, "", phoneNumber, pointsEarned, ""));
                        }
                        th.c_2.c().l(new TaggedListing(status, records));
                    } else {
                        th.c_2.c().l(new TaggedListing(AppConstants.ERROR, null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    th.c_2.c().l(new TaggedListing(AppConstants.ERROR, null));
                }
            }
        } catch (Exception exception) {
            th.c_2.c().l(new TaggedListing(AppConstants.ERROR, null));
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
