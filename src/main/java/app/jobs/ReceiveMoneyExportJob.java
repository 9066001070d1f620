/*
 * Downloads the full receive-money history for a date range and a mobile number, for export. It
 * decrypts the reply, parses each record into a TransferRequest and posts a NamedSectionJson with
 * the status, the parsed list and the raw JSON array. A static counter shared by all instances
 * lets only the newest instance send the request. An INVALID_TOKEN reply triggers one token
 * refresh, after which onRun runs again, with attempts bounding it to one retry.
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

import org.json.JSONArray;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedSectionJson;
import app.model.TransferRequest;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.*;

public class ReceiveMoneyExportJob extends BaseJob {
    private static final String TAG = "ReceiveMoneyExportJob";
    /**
     * Holds the counter value after incrementing; onRun skips the request unless this equals the
     * shared counter.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Shared by all instances; its value is the id of the most recently constructed job.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final String fromDate;
    private final String toDate;
    private final String mobileNumber;
    /**
     * Incremented on each entry into onRun after the guard, including the re-entry after a
     * refresh.
     */
    private int attempts;

    public ReceiveMoneyExportJob(String fromDate, String toDate, String mobileNumber) {
        super();
        this.fromDate = fromDate;
        this.toDate = toDate;
        // The three filters are stored once and reused unchanged if onRun re-enters after a
        // refresh.
        this.mobileNumber = mobileNumber;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int currentRunCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance performs the request
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get())
            return;
        attempts++;
        try {
            // A new client with 60-second timeouts is built on every run, including the retry.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // Each parameter is URL-encoded as UTF-8, so a slash in a date becomes %2F, a space
            // becomes + and a leading + in the mobile number becomes %2B; a null argument throws,
            // and the outer catch posts ERROR.
            String fromDateEncoded = URLEncoder.encode(fromDate,"utf-8");
            String toDateEncoded = URLEncoder.encode(toDate,"utf-8");
            String mobileNumberEncoded = URLEncoder.encode(mobileNumber,"utf-8");
            String url = BASE_URL + GET_RECEIVE_MONEY_HISTORY_ALL_TO_EXPORT +
                    "?fromDate=" + fromDateEncoded +
                    "&toDate=" + toDateEncoded +
                    "&mobileNumber=" + mobileNumberEncoded;
            // The stored access token is sent as the Authorization header; it is the empty string
            // when none is stored.
            Request request = new Request.Builder()
                    .header(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""))
                    .get().url(url).build();
            // Exceptions from the call, the body read or decryption post ERROR through the outer
            // catch, and a null decrypt result is reported as ERROR.
            String decryptedResult = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());
            if (decryptedResult == null)
                EventBus.getDefault().post(new NamedSectionJson(ERROR, null, null));
            else if (decryptedResult.contains(TEMPORARILY_UNAVAILABLE))
                EventBus.getDefault().post(new NamedSectionJson(TEMPORARILY_UNAVAILABLE, null, null));
            else {
                try {
                    JSONObject jsonObject = new JSONObject(decryptedResult);
                    // Success needs a status equal to SUCCESS ignoring case; the server's own
                    // status string is the one forwarded.
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                        String status = jsonObject.getString("status");
                        // data must be a JSON array; any other type throws JSONException and ERROR
                        // is posted.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        List<TransferRequest> records = new ArrayList<>();
                        // Records keep server order; an empty array still posts success with an
                        // empty list and an empty array.
                        for (int i = 0; i < jsonArray.length(); i++)
                            records.add(new TransferRequest().parse(jsonArray.getJSONObject(i)));
                        // Both the parsed records and the raw array are sent, so subscribers can
                        // read either form of the same data.
                        EventBus.getDefault().post(new NamedSectionJson(status, records, jsonArray));
                    } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                        // Retry once after a successful token refresh
                        if (attempts < 2) {
                            // After a successful refresh onRun runs again with attempts at 2, so a
                            // repeated INVALID_TOKEN posts ERROR; a null or failed refresh posts
                            // INVALID_TOKEN.
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS))
                                onRun();
                            else
                                EventBus.getDefault().post(new NamedSectionJson(INVALID_TOKEN, null, null));
                        } else
                            EventBus.getDefault().post(new NamedSectionJson(ERROR, null, null));
                    } else
                        EventBus.getDefault().post(new NamedSectionJson(ERROR, null, null));
                } catch (Exception x) {
                    // Invalid JSON, or a record that fails to parse, is logged and reported as
                    // ERROR, so no partial list is posted.
                    x.printStackTrace();
                    EventBus.getDefault().post(new NamedSectionJson(ERROR, null, null));
                }
            }
        } catch (Exception x) {
            // Network, encoding and decryption exceptions are reported as ERROR without logging.
            EventBus.getDefault().post(new NamedSectionJson(ERROR, null, null));
        }
    }
}
