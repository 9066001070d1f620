/*
 * Fetches the recent receive-money history with a GET request and posts it on the default EventBus
 * as a NamedSectionList of TransferRequest items. The reply is decrypted with CryptoUtils, each
 * element of its data array is parsed by TransferRequest.parse, and the list is posted with the
 * server's status string. An invalid-token reply triggers one token refresh through BaseJob and a
 * nested onRun, limited by the attempts field. Other failures post a status with a null list. Only
 * the newest constructed instance runs.
 */
package app.jobs;

import static app.config.AppConstants.*;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedSectionList;
import app.model.TransferRequest;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReceiveMoneyHistoryJob2 extends BaseJob {

    private static final String TAG = "ReceiveMoneyHistoryJob2";
    private static final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Each constructor takes the next counter value, so only the job with the highest ticket
     * passes the check in onRun.
     */
    private final int ticket = counter.incrementAndGet();
    private final int requestId;
    private int attempts;

    public ReceiveMoneyHistoryJob2(int requestId) {
        this.requestId = requestId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // An older instance returns without posting, so subscribers get one list from the newest
        // job.
        if(counter.get() != 0 && ticket != counter.get()){
            return;
        }
        attempts += 1;

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Uses 60-second connect, write and read limits, half of those used by the posting
            // jobs.
            OkHttpClient client = builder
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sp = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = BASE_URL + GET_RECEIVE_MONEY_RECENT_HISTORY;

            // A GET with no body; the access token header is the only thing sent besides the URL.
            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, sp.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String responseJsonString = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            // An empty string passes this check, then fails to parse below and ends as ERROR
            // through the inner catch.
            if (responseJsonString == null) {
                EventBus.getDefault().post(new NamedSectionList(ERROR, null));
            } else if (responseJsonString.contains(TEMPORARILY_UNAVAILABLE)) {
                // The unavailable marker is passed on as the status itself, so subscribers can
                // tell it apart from ERROR.
                EventBus.getDefault().post(new NamedSectionList(TEMPORARILY_UNAVAILABLE, null));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(responseJsonString);

                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                        // Holds the server's own spelling, which may differ in case from SUCCESS
                        // because the match is case-insensitive.
                        String status = jsonObject.getString("status");
                        // getJSONArray throws if data is missing or is not an array, which turns a
                        // success reply into ERROR through the inner catch.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        List<TransferRequest> transferOrReceiveHistories = new ArrayList<>();

                        // An empty array yields an empty list rather than null, and any element
                        // that fails to parse discards the whole list.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);

                            TransferRequest transferOrReceiveHistory = new TransferRequest().parse(jo);
                            transferOrReceiveHistories.add(transferOrReceiveHistory);
                        }

                        EventBus.getDefault().post(new NamedSectionList(status, transferOrReceiveHistories));

                    } else {
                        if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                            // attempts is 1 on the first pass, so one refresh is tried; the nested
                            // onRun makes it 2, so a repeat posts ERROR.
                            if (attempts < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new NamedSectionList(INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new NamedSectionList(ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NamedSectionList(ERROR, null));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NamedSectionList(ERROR, null));
                }
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new NamedSectionList(ERROR, null));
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
