/*
 * Loads one page of saved send-money favourites for the given product types with an authorized
 * GET, decrypts the reply and reports it on the default EventBus as either a JsonArrayGroup or a
 * JsonArrayItem2, chosen by asNewModel. Only the most recently constructed instance does any work,
 * because each constructor bumps a class-wide counter that onRun compares against its own jobId.
 * An invalid-token reply triggers one token refresh through refreshAuthToken() and a re-entry into
 * onRun, and the per-instance attempts count stops a second refresh. Failure paths post the same
 * event type with a null array, so subscribers tell failure from success by the status.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonArrayGroup;
import app.events.JsonArrayItem2;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchFavoritesJob extends BaseJob {

    private static final String TAG = "FetchFavoritesJob";
    /**
     * Shared by every instance of this class; after the latest constructor call it equals that
     * instance's jobId, which is what the guard in onRun tests.
     */
    private static final AtomicInteger sCounter = new AtomicInteger(0);
    private final int pageNo;
    private final boolean asNewModel;
    private final String productTypeList;
    private final int jobId;


    public FetchFavoritesJob(int _pageNo, String _productTypeList, boolean _asNewModel) {

        // incrementAndGet hands out 1, 2, 3 in creation order, so a jobId is never 0.
        jobId = sCounter.incrementAndGet();
        pageNo = _pageNo;
        productTypeList = _productTypeList;
        asNewModel = _asNewModel;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // Once any instance exists the counter is at least 1, so this passes only for the newest
        // job: with jobs 1 and 2 created, job 1 sees 2 and returns with no request and no event.
        // The same test runs again on the re-entry after a token refresh, so a newer job created
        // meanwhile silences that retry.
        if (sCounter.get() != 0 && jobId != sCounter.get()) {
            return;
        }
        // Counts runs of this instance, including the re-entry after a refresh; it is never reset.
        attempts++;

        try {
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();

            // Query values are concatenated as given, e.g. pageNo 2 and productTypeList A,B give
            // ?pageNo=2&productTypeList=A,B.
            String url= AppConstants.BASE_URL+AppConstants.GET_SAVE_SEND_MONEY_FAVORITES+"?pageNo="+pageNo+"&productTypeList="+productTypeList;

            // The token is read from preferences on each run rather than held in a field, so a
            // re-entry uses whatever value is stored at that moment.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // This call uses the get() builder step and sends no request body, unlike the other jobs
            // here.
            String responseStr = CryptoUtils.decrypt(client.newCall(new Request.Builder().addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build()).execute().body().string());

            // A null result from CryptoUtils.decrypt is reported as ERROR, like the other
            // non-success paths.
            if (responseStr != null) {
                // The temporarily-unavailable marker is checked on the raw decrypted text, so such
                // a reply is never parsed as JSON.
                if (!responseStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        // The event is posted with postSticky() rather than post(), as the other jobs do.
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = jsonObject.getString("status");
                            // getJSONArray throws if data is missing or not an array, and the
                            // catch below turns that into an ERROR event.
                            JSONArray data_array = jsonObject.getJSONArray("data");

                            // Both event types carry the same status and array; asNewModel only
                            // decides which subscribers receive it.
                            if (asNewModel)
                                EventBus.getDefault().postSticky(new JsonArrayGroup(status, data_array));
                            else
                                EventBus.getDefault().postSticky(new JsonArrayItem2(status, data_array));
                        }
                        else {

                            if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                                // On the first run attempts is 1, so one refresh is tried. The
                                // re-entered onRun raises it to 2, so a second invalid-token reply
                                // falls to the ERROR branch below instead of refreshing again.
                                if (attempts < 2) {

                                    // retry once the token has been refreshed
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    // After a successful refresh the whole request is repeated
                                    // synchronously on this thread; that nested call posts its own
                                    // outcome and nothing more is posted here.
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                        onRun();
                                    else {

                                        // A null or unsuccessful refresh is reported with status
                                        // INVALID_TOKEN rather than ERROR, letting subscribers
                                        // distinguish a lost session from other failures.
                                        if (asNewModel)
                                            EventBus.getDefault().postSticky(new JsonArrayGroup(AppConstants.INVALID_TOKEN, null));
                                        else
                                            EventBus.getDefault().postSticky(new JsonArrayItem2(AppConstants.INVALID_TOKEN, null));
                                    }
                                }
                                else {

                                    if (asNewModel)
                                        EventBus.getDefault().postSticky(new JsonArrayGroup(AppConstants.ERROR, null));
                                    else
                                        EventBus.getDefault().postSticky(new JsonArrayItem2(AppConstants.ERROR, null));
                                }
                            }
                            else {

                                if (asNewModel)
                                    EventBus.getDefault().postSticky(new JsonArrayGroup(AppConstants.ERROR, null));
                                else
                                    EventBus.getDefault().postSticky(new JsonArrayItem2(AppConstants.ERROR, null));
                            }
                        }
                    }
                    catch (Exception e) {

                        e.printStackTrace();

                        if (asNewModel)
                            EventBus.getDefault().postSticky(new JsonArrayGroup(AppConstants.ERROR, null));
                        else
                            EventBus.getDefault().postSticky(new JsonArrayItem2(AppConstants.ERROR, null));
                    }
                }
                else {

                    if (asNewModel)
                        EventBus.getDefault().postSticky(new JsonArrayGroup(AppConstants.ERROR, null));
                    else
                        EventBus.getDefault().postSticky(new JsonArrayItem2(AppConstants.ERROR, null));
                }
            }
            else {

                if (asNewModel)
                    EventBus.getDefault().postSticky(new JsonArrayGroup(AppConstants.ERROR, null));
                else
                    EventBus.getDefault().postSticky(new JsonArrayItem2(AppConstants.ERROR, null));
            }
        }
        catch (Exception e) {

            // Network, I/O and body-reading exceptions land here and are reported as ERROR without
            // printing a stack trace.
            if (asNewModel)
                EventBus.getDefault().postSticky(new JsonArrayGroup(AppConstants.ERROR, null));
            else
                EventBus.getDefault().postSticky(new JsonArrayItem2(AppConstants.ERROR, null));
        }
    }

    private int attempts;

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        // onRun catches every Exception itself, so this is reached only for Throwables that are
        // not Exceptions; it returns no RetryConstraint.
        return null;
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {
    }
}
