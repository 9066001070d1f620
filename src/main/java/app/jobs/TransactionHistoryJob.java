/*
 * Fetches one page of account history, converts each entry into a Transaction with display-ready
 * text, and posts the outcome on the default EventBus as an OfferList. The response body is parsed
 * as plain JSON, with no decryption step. On a successful page the first entry's id is written to
 * shared preferences under MY_EARNINGS_LAST_ID before the list is built. A rejected token leads to
 * one refresh and a rerun through the per-instance retries count. A static counter lets only the
 * newest instance do any work.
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

import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.OfferList;
import app.model.Transaction;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.GET_HISTORY;
import static app.config.AppConstants.INVALID_TOKEN;
import static app.config.AppConstants.MY_EARNINGS_LAST_ID;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class TransactionHistoryJob extends BaseJob {

    private static final String TAG = TransactionHistoryJob.class.getSimpleName();
    /**
     * Shared by all instances and bumped on each construction, so it holds the newest job's
     * ticket.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Fixed at construction; if a newer job has been built since, this one's ticket no longer
     * equals the counter.
     */
    private final int jobTicket = requestCounter.incrementAndGet();

    private final int pageNo;

    private int retries;

    public TransactionHistoryJob(int pageNo) {
        this.pageNo = pageNo;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // only the most recently created job of this type does any work
        if (jobTicket != requestCounter.get()) {
            // A job whose ticket is stale returns here and posts no event.
            return;
        }

        retries++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // pageNo is sent as page_no; for example, page 2 gives "...?page_no=2".
            String url = BASE_URL + GET_HISTORY + "?page_no=" + pageNo;

            String authToken = prefs.getString(ACCESS_TOKEN, "");

            // Blocks until the body is read; a missing token is sent as an empty Authorization
            // value.
            String result = client.newCall(new Request.Builder()
                    .addHeader(AUTHORIZATION, authToken)
                    .get()
                    .url(url)
                    .build()).execute().body().string();

            if (result == null) {

                EventBus.getDefault().post(new OfferList(ERROR, null));

                return;
            }

            // Matched anywhere in the body text before JSON parsing.
            if (result.contains(TEMPORARILY_UNAVAILABLE)) {

                EventBus.getDefault().post(new OfferList(TEMPORARILY_UNAVAILABLE, null));

                return;
            }

            try {
                JSONObject root = new JSONObject(result);

                if (root.has("status") && root.getString("status").equalsIgnoreCase(SUCCESS)) {

                    String status = root.getString("status");

                    JSONArray inner = root.getJSONArray("data");

                    List<Transaction> history = new ArrayList<>();

                    for (int i = 0; i < inner.length(); i++) {

                        JSONObject jsonObject = inner.getJSONObject(i);

                        // Written with commit, a synchronous write, before the rest of the page is
                        // parsed, so the id stays stored even if a later entry fails and ERROR is
                        // posted; an empty data array leaves the stored value unchanged.
                        if (i == 0) {
                            String myEarningsLastId = jsonObject.getString("id");
                            editor.putString(MY_EARNINGS_LAST_ID, myEarningsLastId);
                            editor.commit();
                        }

                        // amountInPoints, transactionType, description and createdDate must all be
                        // present; a missing one throws into the catch below and fails the whole
                        // page with ERROR.
                        double amountInPoints = jsonObject.getDouble("amountInPoints");
                        String transactionType = jsonObject.getString("transactionType");
                        String description = jsonObject.getString("description");

                        String reference = "";

                        // A missing key and a JSON null both leave reference empty.
                        if (!jsonObject.isNull("reference")) {
                            reference = jsonObject.getString("reference");
                        }

                        long createdDate = jsonObject.getLong("createdDate");
                        String dateString = CryptoUtils.formatDate(createdDate);

                        //points
                        DecimalFormat formatter = new DecimalFormat("#");
                        // With pattern "#" there are no fraction digits and DecimalFormat rounds
                        // half-even: 1250.0 formats as "1250".
                        String points = formatter.format(amountInPoints);

                        DecimalFormat formatter2 = new DecimalFormat("#");
                        // The amount is points divided by 100 with the same rounding: 1250 gives
                        // 12.5, shown as "12", while 1350 gives 13.5, shown as "14".
                        String amount = formatter2.format(amountInPoints / 100.0);

                        String telcoRef = "";
                        String utilRef = "";

                        // Each stays empty when its key is missing or holds JSON null.
                        if (!jsonObject.isNull("telcoRef")) {
                            telcoRef = jsonObject.getString("telcoRef");
                        }
                        if (!jsonObject.isNull("utilRef")) {
                            utilRef = jsonObject.getString("utilRef");
                        }

                        Transaction t = new Transaction(points, amount, dateString, transactionType, reference, description, telcoRef, utilRef);
                        history.add(t);
                    }

                    // Posts the server's status spelling, which the test above matched ignoring
                    // case.
                    EventBus.getDefault().post(new OfferList(status, history));

                } else if (root.has("error") && root.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {

                    // First pass retries is 1, so a refresh is tried; the rerun has 2 and posts
                    // ERROR on a second rejection.
                    if (retries < 2) {

                        // refresh the access token and run again
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {

                            // The rerun repeats the ticket check and returns silently if a newer
                            // job was created meanwhile.
                            onRun();
                        } else {

                            EventBus.getDefault().post(new OfferList(INVALID_TOKEN, null));
                        }
                    } else {

                        EventBus.getDefault().post(new OfferList(ERROR, null));
                    }
                } else {

                    EventBus.getDefault().post(new OfferList(ERROR, null));
                }
            } catch (Exception e) {
                e.printStackTrace();

                EventBus.getDefault().post(new OfferList(ERROR, null));
            }

        } catch (Exception e) {

            // Network and header failures land here and post ERROR without a stack trace.
            EventBus.getDefault().post(new OfferList(ERROR, null));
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
