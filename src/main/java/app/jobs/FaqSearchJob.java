/*
 * Searches the FAQ with the user's text and posts an EntryGroup on the default EventBus, carrying
 * either the parsed list of EntryRef items or a failure status. onRun URL-encodes the text into a
 * search query, sends an authorized GET and parses the raw reply without decryption. On an
 * invalid-token reply it calls refreshAuthToken once and reruns itself, with retryCount limiting
 * this to one refresh per job. A static counter shared by all instances means only the most
 * recently constructed search sends its request, so older queued searches end silently.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.EntryGroup;
import app.model.EntryRef;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FaqSearchJob extends BaseJob {
    /**
     * Assigned from the shared counter at construction; each later search raises the counter and
     * makes this value stale.
     */
    private final int requestId = requestCounter.incrementAndGet();
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private int retryCount;
    private static final String TAG = "FaqSearchJob";
    private final String searchText;

    public FaqSearchJob(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        //skip if a newer request has been queued
        if (requestCounter.get() != 0 && requestId != requestCounter.get()) {
            return;
        }

        // The first call sets this to 1 and the rerun after a refresh sets 2, at which point
        // another invalid-token reply posts ERROR instead of refreshing again.
        retryCount++;

        try {
            OkHttpClient httpClient = new OkHttpClient.Builder().

                    connectTimeout(60, TimeUnit.SECONDS).
                    readTimeout(60, TimeUnit.SECONDS).
                    writeTimeout(60, TimeUnit.SECONDS).build();
            SharedPreferences sp = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sp.edit();
            // The text is encoded as UTF-8 form data, so tax refund? becomes tax+refund%3F; a null
            // searchText makes encode throw, and the outer catch posts ERROR.
            final String BASE_URL = AppConstants.BASE_URL +
                    AppConstants.GET_FAQ + "?search=" + URLEncoder.encode(searchText, "utf-8");

            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sp.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(BASE_URL)
                    .build();

            Response response = httpClient.newCall(httpRequest).execute();

            String bodyString = response.body().string();

            if (bodyString != null) {

                if (!bodyString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    // This inner catch prints the stack trace before posting ERROR, while the
                    // outer catch below only posts ERROR, for failures in building or sending the
                    // request.
                    try {

                        JSONObject jsonObject = new JSONObject(bodyString);

                        //check status
                        if (jsonObject.has("status") &&
                                jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String statusCode = jsonObject.getString("status");

                            JSONArray array = jsonObject.getJSONArray("data");
                            ArrayList<EntryRef> liveList = new ArrayList<>();

                            // Entries are converted in server order; an empty data array still
                            // posts a success with an empty list.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object =
                                        array.getJSONObject(i);
                                liveList.add(new EntryRef().fromJson(object));
                            }

                            EventBus.getDefault().post(new EntryGroup(statusCode, liveList));
                            return;

                        } else if (jsonObject.has("error") &&
                                jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null &&
                                        refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun starts again at the counter check, so if a newer
                                    // search was queued in the meantime, nothing is posted for
                                    // this one.
                                    onRun();

                                } else {
                                    EventBus.getDefault().post(new EntryGroup(AppConstants.INVALID_TOKEN, null));

                                }
                            } else {
                                EventBus.getDefault().post(new EntryGroup(AppConstants.ERROR, null));

                            }

                            return;
                        } else {
                            EventBus.getDefault().post(new EntryGroup(AppConstants.ERROR, null));

                        }

                        return;


                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new EntryGroup(AppConstants.ERROR, null));

                    }
                    // Reached after the inner catch, this return keeps a parse failure from also
                    // posting TEMPORARILY_UNAVAILABLE.
                    return;
                }
                EventBus.getDefault().post(new EntryGroup(AppConstants.TEMPORARILY_UNAVAILABLE, null));

            } else {
                EventBus.getDefault().post(new EntryGroup(AppConstants.ERROR, null));

            }

        } catch (Exception e) {
            EventBus.getDefault().post(new EntryGroup(AppConstants.ERROR, null));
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
