/*
 * Downloads the terms-and-conditions list from the GET_TAndC endpoint and posts it on the default
 * EventBus as a JsonArrayEntryC. Unlike the BaseJob jobs, it extends the queue's Job directly,
 * sends no authorization header, and reads the reply as plain text without decryption. A success
 * status with non-null data posts SUCCESS and the array. The unavailable marker posts
 * TEMPORARILY_UNAVAILABLE, and every other outcome posts ERROR.
 */
package app.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import app.events.JsonArrayEntryC;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TermsAndConditionsJob extends Job {
    private static final String TAG = "TermsAndConditionsJob";

    /**
     * Shared by every instance of this class, and read by the guard at the start of onRun.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Among instances created in this process, only the most recently created one runs; earlier ones
     * return at the guard. Instances restored from an earlier process run while none has been
     * created in this one.
     */
    private final int instanceId = instanceCounter.incrementAndGet();


    public TermsAndConditionsJob() {
        // Priority 1; the job needs a network and is persisted across restarts.
        super(new Params(1).requireNetwork().persist());
    }


    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable throwable, final int runCount, final int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance (or a restored one) does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        final OkHttpClient httpClient;
        try {
            httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

            final String url = AppConstants.BASE_URL + AppConstants.GET_TAndC;

            // A plain GET with no headers, so it does not depend on a stored access token.
            final Request request = new Request.Builder().get().url(url).build();
            final Response response = httpClient.newCall(request).execute();
            // Used as received, with no decryption step.
            final String serverRes = response.body().string();
            if (serverRes != null) {
                if (serverRes.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new JsonArrayEntryC(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                    return;
                } else {


                    try {
                        final JSONObject jsonObject = new JSONObject(serverRes);
                        // getString throws when status is missing, so such a reply posts ERROR
                        // through the catch below.
                        final String status = jsonObject.getString("status");
                        if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // isNull is true both when data is absent and when it is JSON null;
                            // either case posts ERROR.
                            if (!jsonObject.isNull("data")) {

                                // data must be a JSON array; an object throws and posts ERROR
                                // through the catch below.
                                final JSONArray jsonData = jsonObject.getJSONArray("data");
                                // The constant SUCCESS is posted, not the received status, so a
                                // reply saying "Success" still reaches subscribers in the
                                // constant's form.
                                EventBus.getDefault().post(new JsonArrayEntryC(AppConstants.SUCCESS, jsonData));
                            } else {
                                EventBus.getDefault().post(new JsonArrayEntryC(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new JsonArrayEntryC(AppConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new JsonArrayEntryC(AppConstants.ERROR, null));
                    }

                }
            } else {
                EventBus.getDefault().post(new JsonArrayEntryC(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Network failures and a null response body end here.
            EventBus.getDefault().post(new JsonArrayEntryC(AppConstants.ERROR, null));
        }

    }

}
