/*
 * Loads the offered loan amounts and rate tiers with their repayment installments through an
 * authorized GET and posts them together in one TaggedList on the default EventBus. The reply is
 * parsed as plain JSON, without decryption. Amount entries become TierRate objects and rate
 * entries become DisplayItem objects holding LoanPlan lists; single bad entries are dropped while
 * a malformed overall shape is reported as an ERROR TaggedList with null lists. An invalid-token
 * reply triggers one token refresh and a recursive rerun of onRun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.TaggedList;
import app.model.DisplayItem;
import app.model.LoanPlan;
import app.model.TierRate;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppAmountsJob extends BaseJob {
    private static final String TAG = "InAppAmountsJob";
    /**
     * Shared by all instances; each construction increments it, so it holds the number of the
     * newest instance.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobNumber = jobCounter.incrementAndGet();
    /**
     * Counts onRun calls on this instance, including the rerun after a token refresh, to limit
     * refreshing to one attempt.
     */
    private int retryCount;

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception inside its request and posts it as an event, so only a
        // non-Exception Throwable can reach here.
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the newest instance runs: with jobs #1 and #2 created the counter reads 2, so #1
        // returns without posting anything.
        if (jobCounter.get() != 0 && this.jobNumber != jobCounter.get()) {
            return;
        }

        retryCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefs.edit();

            String url = AppConstants.BASE_URL + AppConstants.GET_INAPP_AMOUNTS_AND_TENURES;
            Log.d(TAG, "GET_INAPP_AMOUNTS_AND_TENURES url: " + url);

            // The token falls back to an empty string when none is stored, giving an empty
            // Authorization header.
            String responseBody = client.newCall(new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build()).execute().body().string();
            Log.d(TAG, "GET_INAPP_AMOUNTS_AND_TENURES Response: " + responseBody);

            if (responseBody == null) {
                EventBus.getDefault().post(new TaggedList(AppConstants.ERROR, null, null));
            }
            else if (responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TaggedList(AppConstants.TEMPORARILY_UNAVAILABLE, null, null));

            } else {
                try {
                    JSONObject obj = new JSONObject(responseBody);
                    if (obj.has("status") && obj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // The status is matched case-insensitively but posted as received, so
                        // subscribers may see a different case than AppConstants.SUCCESS.
                        String responseStr = obj.getString("status");
                        JSONObject data = obj.getJSONObject("data");
                        // Both arrays are required: a missing "amounts" or "rates" key throws, and
                        // the whole reply is reported as ERROR.
                        JSONArray amounts = data.getJSONArray("amounts");
                        JSONArray tenures = data.getJSONArray("rates");
                        ArrayList<TierRate> amountsArrayList = new ArrayList<>();
                        ArrayList<DisplayItem> tenuresArrayList = new ArrayList<>();
                        // Each missing or JSON-null field falls back to 0 or 0.0, so
                        // {"amount":500} yields TierRate(0, 500.0, 0); getJSONObject sits outside
                        // the inner try, so a non-object element aborts the whole parse into
                        // ERROR.
                        for (int i = 0; i < amounts.length(); i++) {
                            JSONObject jsonObject = amounts.getJSONObject(i);
                            try {
                                int id = (jsonObject.has("id") && !jsonObject.isNull("id")) ? jsonObject.getInt("id") : 0;
                                double amount = (jsonObject.has("amount") && !jsonObject.isNull("amount")) ? jsonObject.getDouble("amount") : 0.0;
                                int recordStatus = (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) ? jsonObject.getInt("recordStatus") : 0;
                                // A field of the wrong type throws inside the try, and only that
                                // entry is dropped.
                                amountsArrayList.add(new TierRate(id, amount, recordStatus));
                            } catch (Exception ex) {
                                //nothing to do here
                            }
                        }

                        for (int i = 0; i < tenures.length(); i++) {
                            JSONObject jsonObject = tenures.getJSONObject(i);
                            ArrayList<LoanPlan> repaymentPlans = new ArrayList<>();
                            // Unlike the fields below, inAppLoanRates is required and read outside
                            // the inner try: an entry without it throws to the outer catch and the
                            // whole reply becomes ERROR.
                            JSONObject inAppLoanRates = jsonObject.getJSONObject("inAppLoanRates");
                            try {
                                int id = (inAppLoanRates.has("id") && !inAppLoanRates.isNull("id")) ? inAppLoanRates.getInt("id") : 0;
                                double interestRate = (inAppLoanRates.has("interestRate") && !inAppLoanRates.isNull("interestRate")) ? inAppLoanRates.getDouble("interestRate") : 0.0;
                                int recordStatus = (inAppLoanRates.has("recordStatus") && !inAppLoanRates.isNull("recordStatus")) ? inAppLoanRates.getInt("recordStatus") : 0;
                                // The "terms" field supplies the months value of the DisplayItem.
                                int months = (inAppLoanRates.has("terms") && !inAppLoanRates.isNull("terms")) ? inAppLoanRates.getInt("terms") : 0;
                                // Missing or null display texts default to empty strings, so an
                                // entry still yields a DisplayItem.
                                String displayValue = (inAppLoanRates.has("displayValue") && !inAppLoanRates.isNull("displayValue")) ? inAppLoanRates.getString("displayValue") : "";
                                String displayValueTa = (inAppLoanRates.has("displayValueTa") && !inAppLoanRates.isNull("displayValueTa")) ? inAppLoanRates.getString("displayValueTa") : "";
                                String displayValueSi = (inAppLoanRates.has("displayValueSi") && !inAppLoanRates.isNull("displayValueSi")) ? inAppLoanRates.getString("displayValueSi") : "";

                                // A rate without availableInstallments is still kept, with an
                                // empty plan list.
                                if(jsonObject.has("availableInstallments") && !jsonObject.isNull("availableInstallments")) {
                                    JSONArray repayments = jsonObject.getJSONArray("availableInstallments");
                                    // Any failure inside this loop skips the whole rate through
                                    // continue, discarding plans already parsed for it; the other
                                    // rates are unaffected.
                                    try {
                                        for (int j = 0; j < repayments.length(); j++) {
                                            // The cast throws for a non-object element; that, like
                                            // a LoanPlan parse failure, is caught below.
                                            JSONObject repaymentJson = (JSONObject) repayments.get(j);
                                            LoanPlan loanPlan = new LoanPlan().parseJson(repaymentJson);
                                            repaymentPlans.add(loanPlan);
                                        }
                                    } catch (Exception ex) {
                                        // a rate whose installments cannot be parsed is skipped
                                        continue;
                                    }
                                }
                                // The constructor takes displayValueSi before displayValueTa, the
                                // reverse of the order they are read above.
                                DisplayItem del = new DisplayItem(id, months, interestRate, recordStatus, repaymentPlans, displayValue, displayValueSi, displayValueTa);

                                tenuresArrayList.add(del);
                            } catch (Exception ex) {
                                //nothing to do here
                            }

                        }
                        // Amounts and rates are posted together in one event, with lists that may
                        // be shorter than the JSON arrays when entries were dropped.
                        EventBus.getDefault().post(new TaggedList(responseStr, amountsArrayList, tenuresArrayList));
                    }
                    else if(obj.has("error") && obj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // The first run has retryCount 1, so one refresh is tried and onRun
                        // repeats with retryCount 2; another invalid-token reply then posts ERROR.
                        if(retryCount < 2) {
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // The rerun repeats the whole request and posts its own
                                // TaggedList; it returns early if another job of this class was
                                // created meanwhile.
                                onRun();
                            } else {
                                EventBus.getDefault().post(new TaggedList(AppConstants.INVALID_TOKEN, null, null));
                            }
                        } else {
                            EventBus.getDefault().post(new TaggedList(AppConstants.ERROR, null, null));
                        }
                    }
                    else {
                        // unexpected response
                        EventBus.getDefault().post(new TaggedList(AppConstants.ERROR, null, null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new TaggedList(AppConstants.ERROR, null, null));
                }
            }
        } catch (Exception e) {
            // Network and I/O failures end here and post ERROR with null lists.
            EventBus.getDefault().post(new TaggedList(AppConstants.ERROR, null, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onAdded() {

    }
}
