/*
 * Loads one page of the user's top-up and points history from the server and posts the outcome on
 * the default EventBus. onRun acts only when this is the newest constructed instance, checked
 * through a static counter. A successful reply is turned into TopupHistoryItem entries and posted
 * as a NamedDataList with the server status, while failures post a NamedDataList with ERROR or
 * TEMPORARILY_UNAVAILABLE. An invalid-token reply on the first run triggers a token refresh and a
 * recursive onRun. If that is not possible, it posts a ValueListHolder carrying INVALID_TOKEN or
 * ERROR. When the first item is a points entry, its id is also saved to shared preferences.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedDataList;
import app.events.ValueListHolder;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.model.TopupHistoryItem;

public class FetchHistoryJob extends BaseJob {

    private static final String TAG = "FetchHistoryJob";
    private static final AtomicInteger counter = new AtomicInteger(0);
    private final int instanceId = counter.incrementAndGet();
    private final int pageNo;
    /**
     * Counts onRun calls, including the recursive one after a token refresh, and limits the
     * refresh to the first call.
     */
    private int retryCount;

    public FetchHistoryJob(int pageNo) {
        this.pageNo = pageNo;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (this.instanceId == counter.get()) {
            this.retryCount++;
            try {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
                // The page number goes in as a query parameter, e.g. pageNo 3 gives GET_HISTORY
                // followed by ?page_no=3. Unlike the other jobs, this reply is read as plain text
                // and not decrypted.
                String getHistory = AppConstants.BASE_URL + AppConstants.GET_HISTORY + "?page_no=" + this.pageNo;
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                String accessToken = sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "");

                String response = client.newCall(new Request.Builder().addHeader(AppConstants.AUTHORIZATION, accessToken).get().url(getHistory).build()).execute().body().string();
                if (response == null) {
                    EventBus.getDefault().post(new NamedDataList(AppConstants.ERROR, null));
                } else if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String status = json.getString("status");
                        if (status == null || !status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            if (json.has("error") && json.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                String result;
                                // retryCount is 1 on the first call, so only that call may
                                // refresh. The rerun after a refresh sees 2 and, if the token is
                                // still rejected, posts ERROR instead of refreshing again.
                                if (this.retryCount < 2) {
                                    // Retry the request once the token has been refreshed
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The recursive call rechecks the instance counter and
                                        // counts one more run. This call then returns without
                                        // posting anything itself.
                                        onRun();
                                        return;
                                    }
                                    result = AppConstants.INVALID_TOKEN;
                                } else {
                                    result = AppConstants.ERROR;
                                }
                                EventBus.getDefault().post(new ValueListHolder(result, null));
                                return;
                            }
                            EventBus.getDefault().post(new NamedDataList(AppConstants.ERROR, null));
                            return;
                        }
                        JSONArray items = json.getJSONArray("data");
                        List<TopupHistoryItem> list = new ArrayList<>();
                        // Entries whose expenseType is neither 1 nor 2 are skipped and do not
                        // appear in the list.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            int expenseType = item.getInt("expenseType");
                            if (expenseType == 1) {
                                String reloadRequestStatus = item.getString("reloadRequestStatus");
                                String mobileNumber = item.getString("mobileNumber");
                                item.getString("requestedBy");
                                String telco = item.getString("telco");
                                long createdDate = item.getLong("createdDate");
                                // Integer division drops the fraction, e.g. 1250 points give an
                                // amount of 12.
                                long amount = item.getLong("amountInPoints") / 100L;
                                list.add(new TopupHistoryItem(expenseType, reloadRequestStatus, mobileNumber, String.valueOf(amount), telco, createdDate, "", "", ""));
                            } else if (expenseType == 2) {
                                // The id is stored only when the first item in the page is a
                                // points entry, so a page that starts with a top-up leaves the
                                // stored id unchanged. commit writes synchronously.
                                if (i == 0) {
                                    String lastId = item.getString("id");
                                    editor.putString(AppConstants.MY_TOPUPS_LAST_ID, lastId);
                                    editor.commit();
                                }
                                double points = item.getDouble("amountInPoints");
                                long createdDate = item.getLong("createdDate");
                                String description = item.getString("description");
                                String reference = item.getString("reference");
                                CryptoUtils.formatDate(createdDate);
                                String pointsText = new DecimalFormat("#").format(points);
                                // DecimalFormat with the pattern # rounds to a whole number
                                // half-even, e.g. 1275 points give a points text of 1275 and an
                                // amount of 12.75, shown as 13.
                                String amountText = new DecimalFormat("#").format(points / 100.0d);
                                list.add(new TopupHistoryItem(expenseType, "", "", amountText, "", createdDate, pointsText, description, reference));
                            }
                        }
                        EventBus.getDefault().post(new NamedDataList(status, list));
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new NamedDataList(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new NamedDataList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } catch (Exception e) {
                // Failures from the outer block, such as the HTTP call itself throwing, also post
                // ERROR, but without printing the stack trace.
                EventBus.getDefault().post(new NamedDataList(AppConstants.ERROR, null));
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable cause) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
