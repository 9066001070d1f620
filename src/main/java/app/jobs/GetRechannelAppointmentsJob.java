/*
 * Fetches one page of doctors, each with a list of hospitals, and republishes them as FaqGroup
 * objects on the default EventBus. Unlike the sibling jobs, it parses the response body directly,
 * without a decryption step. variant picks the event type: 1 posts a NamedOptionList and any other
 * value posts an OptionListB, and every outcome, success or failure, follows the same choice. An
 * invalid-token reply triggers one call to the inherited refreshAuthToken and a fresh onRun. Only
 * the most recently constructed instance does any work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedOptionList;
import app.events.OptionListB;
import app.model.FaqGroup;
import app.model.UserDetails;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GetRechannelAppointmentsJob extends BaseJob {
    private final int page;
    /**
     * Assigned from the shared counter at construction; onRun runs only while it equals the
     * counter's current value.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Selects the event class for every result. For example, variant 1 gives NamedOptionList,
     * while variant 0 and variant 2 both give OptionListB.
     */
    private final int variant;

    /**
     * Incremented on each onRun call, including the recursive call after a refresh, and it allows
     * a single token refresh.
     */
    private int retryCount;
    private static final String TAG = "GetRechannelAppointmentsJob";

    public GetRechannelAppointmentsJob(int page, int variant) {
        this.page = page;
        this.variant = variant;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Returns silently when a newer job of this class has been constructed, so no event of
        // either type is posted.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get())
            return;
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefs.edit();
            // The page size is fixed at 10 items per request.
            String url = AppConstants.BASE_URL + AppConstants.GET_APPOINTMENTS_RECHANNEL + "?page=" + page + "&size=10";
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            // The body is used as JSON text as it arrives. A network failure or a missing body
            // throws and is reported as ERROR by the outer catch.
            String result = client.newCall(request).execute().body().string();
            if (result != null) {

                // The unavailability marker is matched as a substring of the raw body before
                // parsing.
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        if (jsonObj.has("status") && jsonObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObj.getString("status");

                            JSONArray dataArray = jsonObj.getJSONArray("data");

                            List<FaqGroup> items = new ArrayList<FaqGroup>();
                            for (int i = 0; i < dataArray.length(); i++) {

                                JSONObject obj = dataArray.getJSONObject(i);
                                // Every key read with getString or getJSONArray is required. For
                                // example, one entry without specName throws, and the whole page
                                // is reported as ERROR.
                                String doctorName = obj.getString("doctorName");
                                String doctorId = obj.getString("doctorId");
                                String specId = obj.getString("specId");
                                String specName = obj.getString("specName");
                                JSONArray hospitalArray = obj.getJSONArray("hospitalList");
                                List<UserDetails> userDetails = new ArrayList<UserDetails>();
                                // Each hospital becomes a UserDetails whose firstName holds
                                // hospitalId, while mobileNumber and lastName both hold
                                // hospitalName, so listeners must read them from those fields.
                                for (int ad = 0; ad < hospitalArray.length(); ad++) {
                                    JSONObject objA = hospitalArray.getJSONObject(ad);
                                    UserDetails u = new UserDetails();
                                    u.setFirstName(objA.getString("hospitalId"));
                                    u.setMobileNumber(objA.getString("hospitalName"));
                                    u.setLastName(objA.getString("hospitalName"));
                                    userDetails.add(u);
                                }
                                // Doctor fields map onto FaqGroup setters: code gets doctorId,
                                // summary gets doctorName, icon gets specId and nameTa gets
                                // specName, with the hospital list as items.
                                FaqGroup g = new FaqGroup();
                                g.setCode(doctorId);
                                g.setSummary(doctorName);
                                g.setIcon(specId);
                                g.setNameTa(specName);
                                g.setItems(userDetails);
                                items.add(g);
                            }
                            // The list of groups, in the order of the data array, goes out in the
                            // event type chosen by variant, with the reply's status.
                            if (variant == 1) {
                                EventBus.getDefault().post(new NamedOptionList(status, items));
                            } else {
                                EventBus.getDefault().post(new OptionListB(status, items));
                            }
                        } else {
                            if (jsonObj.has("error") && jsonObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // On the first pass retryCount is 1, so one refresh is tried. The
                                // recursive run sees 2, and a repeated invalid-token reply falls
                                // to the ERROR branch.
                                if (retryCount < 2) {
                                    //get new token
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    // After a successful refresh, the recursive onRun posts the
                                    // result in the same event type, so this pass posts nothing
                                    // further.
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                        onRun();
                                    else {
                                        if (variant == 1)
                                            EventBus.getDefault().post(new NamedOptionList(AppConstants.INVALID_TOKEN, null));
                                        else
                                            EventBus.getDefault().post(new OptionListB(AppConstants.INVALID_TOKEN, null));

                                    }
                                } else {
                                    if (variant == 1)
                                        EventBus.getDefault().post(new NamedOptionList(AppConstants.ERROR, null));
                                    else
                                        EventBus.getDefault().post(new OptionListB(AppConstants.ERROR, null));
                                }
                            } else {
                                if (variant == 1)
                                    EventBus.getDefault().post(new NamedOptionList(AppConstants.ERROR, null));
                                else
                                    EventBus.getDefault().post(new OptionListB(AppConstants.ERROR, null));

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A missing key, a wrong value type or malformed JSON anywhere on the page
                        // ends here, and ERROR is posted with a null list.
                        if (variant == 1)
                            EventBus.getDefault().post(new NamedOptionList(AppConstants.ERROR, null));
                        else
                            EventBus.getDefault().post(new OptionListB(AppConstants.ERROR, null));

                    }
                } else {
                    // The unavailability status is reported with a null list in the variant's
                    // event type.
                    if (variant == 1)
                        EventBus.getDefault().post(new NamedOptionList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                    else
                        EventBus.getDefault().post(new OptionListB(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                if (variant == 1)
                    EventBus.getDefault().post(new NamedOptionList(AppConstants.ERROR, null));
                else
                    EventBus.getDefault().post(new OptionListB(AppConstants.ERROR, null));

            }

        } catch (Exception e) {
            // Failures outside the parsing block, such as network errors, are reported as ERROR
            // without printing a stack trace.
            if (variant == 1)
                EventBus.getDefault().post(new NamedOptionList(AppConstants.ERROR, null));
            else
                EventBus.getDefault().post(new OptionListB(AppConstants.ERROR, null));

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
