/*
 * Requests one page of transaction history for a category type and account, then posts the outcome
 * on the default EventBus as a NamedReviewList holding a status and, on success,
 * TransactionRecord2 objects parsed from the data array. The reply body is parsed as received,
 * with no decrypt step. A static counter gives each new job an id, and onRun works only for the
 * newest one, so changing the page or type supersedes a request that has not yet run. An
 * invalid-token reply leads to one token refresh and a single re-run. Other failures post ERROR or
 * TEMPORARILY_UNAVAILABLE with a null list.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedReviewList;
import app.model.TransactionRecord2;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GetHistoryForCategoryTypeJob extends BaseJob {

    private static final String TAG = GetHistoryForCategoryTypeJob.class.getSimpleName();
    private final int instanceId;
    /**
     * Counts onRun calls on this instance, including the recursive re-run, and limits token
     * refreshes to one per job.
     */
    private int retryCount;
    /**
     * Shared by all instances; it always equals the id given to the most recently constructed job.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int pageNumber;
    private final int categoryType;
    private final String accountNumber;

    public GetHistoryForCategoryTypeJob(int pageNumber, int categoryType, String accountNumber) {
        // Each new job takes the next id, which makes any job created earlier stale.
        instanceId = instanceCounter.incrementAndGet();
        this.pageNumber = pageNumber;
        this.categoryType = categoryType;
        this.accountNumber = accountNumber;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does its work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // A stale job posts nothing, so subscribers get a result only for the latest
            // parameters.
            return;
        }

        // Counted after the guard: 1 on the first real run, 2 on the re-run after a refresh.
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS).build();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Query values are concatenated directly; for example, page 2 and type 3 give
            // "?page_no=2&type=3&accountNumber=" followed by the account number as passed.
            String url = AppConstants.BASE_URL + AppConstants.GET_HISTORY_FOR_CATEGORY_TYPE +
                    "?page_no="+pageNumber+"&type="+categoryType+"&accountNumber="+accountNumber;

            Log.d(TAG, "GET_HISTORY_FOR_CATEGORY_TYPE url: "+url);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get().url(url).build();

            // Synchronous call; the text is used directly as JSON, and an IO failure goes to the
            // outer catch, which posts ERROR.
            String result = client.newCall(request).execute().body().string();

            // Only the response length is logged at debug level.
            Log.d(TAG, "GET_HISTORY_FOR_CATEGORY_TYPE result length: "+(result == null ? 0 : result.length()));

            if (result != null) {
                // A substring test made before parsing, so the unavailable marker is detected even
                // when the body is not JSON.
                if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Success needs a status equal to SUCCESS, ignoring case; any other reply
                        // goes to the error checks below.
                        if (jsonObject.has("status") &&
                                jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");
                            JSONArray dataJSON = jsonObject.getJSONArray("data");
                            List<TransactionRecord2> transactionRecord2s = new ArrayList<>();
                            // Each data element becomes one record, in array order; an empty array
                            // posts SUCCESS with an empty list.
                            for(int i = 0; i < dataJSON.length(); i++) {
                                transactionRecord2s.add(new TransactionRecord2().fromJson(dataJSON.getJSONObject(i)));
                            }
                            EventBus.getDefault().post(new NamedReviewList(status, transactionRecord2s));
                        } else {
                            if (jsonObject.has("error") &&
                                    jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // Trace: the first run makes retryCount 1, so a refresh is allowed
                                // and onRun recurses with retryCount 2; a repeated invalid token
                                // then posts ERROR.
                                if (retryCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult == null ||
                                            !refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // A refresh that returns null or a non-success status is
                                        // reported as INVALID_TOKEN.
                                        EventBus.getDefault().post(new NamedReviewList(AppConstants.INVALID_TOKEN, null));
                                    } else
                                        onRun();
                                } else
                                    EventBus.getDefault().post(new NamedReviewList(AppConstants.ERROR, null));
                            } else
                                EventBus.getDefault().post(new NamedReviewList(AppConstants.ERROR, null));
                        }
                    } catch(Exception e) {
                        // JSON errors and failures in TransactionRecord2.fromJson end here as
                        // ERROR.
                        e.printStackTrace();
                        EventBus.getDefault().post(new NamedReviewList(AppConstants.ERROR, null));
                    }
                } else
                    EventBus.getDefault().post(new NamedReviewList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            } else
                EventBus.getDefault().post(new NamedReviewList(AppConstants.ERROR, null));

        } catch (Exception e) {
            // Catches failures in building the request or in the network call.
            EventBus.getDefault().post(new NamedReviewList(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun reports failures through events and does not let an Exception escape its body.
        return null;
    }
}
