/*
 * Loads one page of history records for a type, date and account from the GET_HISTORY_FOR_TYPE
 * endpoint and posts one NamedTermList event with a status and, on success, a list of
 * TransactionRecord2 built by fromJson. The constructor values are fixed per job and placed in the
 * query string of an authorized GET, and the plain-text reply is parsed without decryption. Only
 * the newest job of this class runs, and an invalid-token reply leads to one refresh through
 * refreshAuthToken followed by a nested onRun. Every failure is posted as an event with a null
 * list.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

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
import app.events.NamedTermList;
import app.model.TransactionRecord2;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetHistoryForTypeJob extends BaseJob {

    private static final String TAG = "GetHistoryForTypeJob";
    /**
     * Incremented by each constructor, so building a job for another page makes any older pending
     * job return without posting.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final int jobId = sequence.incrementAndGet();
    /**
     * Fixed at construction, so a different page or filter needs a new job, which also supersedes
     * this one.
     */
    private final int pageNo;
    private final int type;
    private final String date;
    private final String accountNumber;
    /**
     * Counts passes through onRun, including the nested pass after a refresh.
     */
    private int retryCount;

    public GetHistoryForTypeJob(int pageNo, int type, String date, String accountNumber) {
        this.pageNo = pageNo;
        this.type = type;
        this.date = date;
        this.accountNumber = accountNumber;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (this.sequence.get() != 0 && jobId != this.sequence.get()) {
            return;
        }

        // The first pass sees 1 and the nested pass sees 2, which bounds the refresh to one.
        retryCount++;

        try {
            String url;

            // Built anew on each pass; a timeout on any of the three phases is posted as ERROR by
            // the outer catch.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // Get access token from shared preferences
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE
            );
            SharedPreferences.Editor editor = prefs.edit();

            // Only the date is URL-encoded, with form rules, so a space becomes "+"; a null date
            // throws here and the outer catch posts ERROR.
            String urlDate = URLEncoder.encode(date, "utf-8");
            // pageNo and type are appended as decimal ints and accountNumber as given, so it must
            // already be valid in a query string; page 2 and type 1 give
            // "?page_no=2&type=1&date=...".
            url = AppConstants.BASE_URL + AppConstants.GET_HISTORY_FOR_TYPE
                    + "?page_no=" + pageNo
                    + "&type=" + type
                    + "&date=" + urlDate
                    + "&accountNumber=" + accountNumber;
            // Only the endpoint is logged, not the account number.
            Log.d(TAG, "GET_HISTORY url: " + AppConstants.BASE_URL + AppConstants.GET_HISTORY_FOR_TYPE);

            Request request = new Request.Builder()
                    .addHeader(
                            AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, "")
                    )
                    .get()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            String responseString = response.body().string();

            // The code is only logged; it does not change which event is posted.
            Log.d(TAG, "GET_HISTORY Response received, code: " + response.code());

            if (responseString != null) {
                // The marker is searched in the whole body before parsing, so a body containing it
                // anywhere posts TEMPORARILY_UNAVAILABLE.
                if (!responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {

                        org.json.JSONObject responseJson = new org.json.JSONObject(responseString);

                        // Case is ignored in the test, and the posted status keeps the server's
                        // spelling.
                        if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = responseJson.getString("status");
                            // data must be a JSON array; any other value throws and the inner
                            // catch posts ERROR.
                            JSONArray recordArray = responseJson.getJSONArray("data");
                            List<TransactionRecord2> transactionList = new ArrayList<>();
                            for (int t = 0; t < recordArray.length(); t++) {
                                JSONObject object = recordArray.getJSONObject(t);
                                // A record fromJson cannot read throws, and the whole page is
                                // dropped with ERROR and a null list.
                                TransactionRecord2 transaction = new TransactionRecord2().fromJson(object);
                                transactionList.add(transaction);
                            }
                            EventBus.getDefault().post(new NamedTermList(status, transactionList));
                        } else if (responseJson.has("error")) {
                            String errorString = responseJson.getString("error");
                            if (errorString.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // With retryCount 1 the token is refreshed; a nested pass that
                                // again gets INVALID_TOKEN has 2 and posts ERROR.
                                if (retryCount < 2) {
                                    // Refresh the token and run the request again
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The nested pass rebuilds the request with the refreshed
                                        // token and posts its own event; this pass posts nothing
                                        // after it.
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new NamedTermList(AppConstants.INVALID_TOKEN, null));
                                    }
                                } else {
                                    EventBus.getDefault().post(new NamedTermList(AppConstants.ERROR, null));
                                }
                            } else {
                                EventBus.getDefault().post(new NamedTermList(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NamedTermList(AppConstants.ERROR, null));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new NamedTermList(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new NamedTermList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new NamedTermList(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Also receives exceptions from the refresh and the nested pass, so onRun never throws
            // an Exception.
            EventBus.getDefault().post(new NamedTermList(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(
            Throwable throwable,
            int runCount,
            int maxRunCount
    ) {
        // onRun catches every Exception, so only other throwables can reach this method.
        return null;
    }
}
