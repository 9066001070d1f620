/*
 * Loads a page of received-money history filtered by a date range and a mobile number, and posts a
 * SectionBundle on the default EventBus. onRun URL-encodes each filter into the query string,
 * sends an authorized GET and passes the reply through CryptoUtils.decrypt. On success it converts
 * each data element to a TransferRequest. The bundle carries both the converted list and the raw
 * JSON array, and every failure bundle carries null for both. An invalid-token reply triggers one
 * refreshAuthToken call and a rerun capped by retryCount, and a static counter shared by all
 * instances lets only the newest constructed job send its request.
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
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.SectionBundle;
import app.model.TransferRequest;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ReceiveMoneyHistoryJob extends BaseJob {
    /**
     * Value from the shared counter at construction time; any later ReceiveMoneyHistoryJob makes
     * this one return early from onRun without posting.
     */
    private final int requestId = requestCounter.incrementAndGet();
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Incremented on each entry into onRun, so it is 1 on the first pass and 2 on the rerun after
     * a refresh, where another invalid-token reply posts ERROR.
     */
    private int retryCount;
    private static final String TAG = "ReceiveMoneyHistoryJob";
    private final int pageNo;
    private final String fromDate;
    private final String toDate;
    private final String mobileNumber;

    public ReceiveMoneyHistoryJob(int pageNo, String fromDate, String toDate, String mobileNumber) {
        this.pageNo = pageNo;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.mobileNumber = mobileNumber;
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

        retryCount++;

        try {
            OkHttpClient httpClient = new OkHttpClient.Builder().

                    connectTimeout(60, TimeUnit.SECONDS).
                    readTimeout(60, TimeUnit.SECONDS).
                    writeTimeout(60, TimeUnit.SECONDS).build();
            SharedPreferences sp = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // fromDate, toDate and mobileNumber must be non-null, since URLEncoder.encode throws
            // on null and the outer catch then posts ERROR.
            String encodedFromDate = URLEncoder.encode(fromDate,
                    "utf-8");
            String encodedToDate = URLEncoder.encode(toDate,
                    "utf-8");

            // Encoding the number turns a leading plus sign into %2B; a raw + in a query string is
            // commonly decoded as a space.
            String encodedMobileNumber = URLEncoder.encode(mobileNumber,
                    "utf-8");
            // For page 1 and the mobile number +100, the query ends with mobileNumber=%2B100; the
            // page key here is pageNo rather than page.
            String BASE_URL = AppConstants.BASE_URL +
                    AppConstants.GET_RECEIVE_MONEY_HISTORY_ALL + "?" +
                    "pageNo=" + pageNo +
                    "&fromDate=" + encodedFromDate +
                    "&toDate=" + encodedToDate +
                    "&mobileNumber=" + encodedMobileNumber;


            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sp.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(BASE_URL)
                    .build();

            Response response = httpClient.newCall(httpRequest).execute();

            String bodyString = CryptoUtils.decrypt(response.body().string());

            if (bodyString != null) {

                if (!bodyString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {
                        JSONObject jsonObject = new JSONObject(bodyString);

                        if (jsonObject.has("status") &&
                                jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String statusCode = jsonObject.getString("status");

                            JSONArray array = jsonObject.getJSONArray("data");

                            List<TransferRequest> entries = new ArrayList<>();

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object =
                                        array.getJSONObject(i);
                                // Each element is parsed with TransferRequest.parse in array
                                // order; a non-object element throws, and the inner catch posts an
                                // ERROR bundle.
                                entries.add(new TransferRequest().parse(object));
                            }

                            // Listeners receive the same entries both as TransferRequest objects
                            // and as the original JSON array, index for index.
                            EventBus.getDefault().post(new SectionBundle(statusCode, entries,
                                    array));

                            return;
                        } else if (jsonObject.has("error") &&
                                jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null &&
                                        refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun repeats the counter check, so a newer history
                                    // request queued in the meantime makes this job end without
                                    // any event.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new SectionBundle(AppConstants.INVALID_TOKEN, null, null));

                                }
                            } else {
                                EventBus.getDefault().post(new SectionBundle(AppConstants.ERROR, null, null));

                            }

                            return;
                        } else {
                            EventBus.getDefault().post(new SectionBundle(AppConstants.ERROR, null, null));

                        }

                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new SectionBundle(AppConstants.ERROR, null, null));

                        return;
                    }
                }
                EventBus.getDefault().post(new SectionBundle(AppConstants.TEMPORARILY_UNAVAILABLE, null, null));

            } else {
                // Reached when decrypt returns null, giving an ERROR bundle without any attempt to
                // parse.
                EventBus.getDefault().post(new SectionBundle(AppConstants.ERROR, null, null));

            }
        } catch (Exception e) {
            EventBus.getDefault().post(new SectionBundle(AppConstants.ERROR, null, null));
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
