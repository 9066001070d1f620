/*
 * Loads the user's wallet balances, saves them to shared preferences and posts a sticky
 * CouponEntryB with the outcome on the default EventBus. onRun sends an authorized GET and parses
 * the reply as JSON without decryption. It reads five amounts from the data object, using "0" for
 * any that are missing, and stores those other than inAppCredits as parsed doubles. It then posts
 * either the raw strings or an error status. An invalid-token reply refreshes the token once
 * through the inherited refreshAuthToken and reruns onRun, and the static sequence counter lets
 * only the newest instance send a request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.CouponEntryB;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import com.birbit.android.jobqueue.RetryConstraint;

public class WalletBalanceJob3 extends BaseJob {

    private static final String TAG = "WalletBalanceJob3";
    /**
     * Checked in onRun against the counter's newest value. Older instances return without posting,
     * so they never replace the sticky event.
     */
    private final int id;
    /**
     * Counts runs of this instance, including the nested run after a token refresh.
     */
    private int attempts;
    private static final AtomicInteger sequence = new AtomicInteger(0);


    public WalletBalanceJob3() {
        id = sequence.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind does any work
        if (sequence.get() != 0 && id != sequence.get())
            return;

        // The first run makes this 1, which permits one refresh; the nested run makes it 2, so a
        // second invalid-token reply posts ERROR.
        attempts++;

        try {
            // Uses shorter limits than the other jobs: 10 seconds to connect and write, and 15 to
            // read. A timeout ends in the catch below.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout( 10, TimeUnit.SECONDS)
                    .writeTimeout( 10, TimeUnit.SECONDS)
                    .readTimeout( 15, TimeUnit.SECONDS)
                    .build();
            final String url = AppConstants.BASE_URL + AppConstants.WALLET_BALANCE_API;

            Log.d(TAG, "WALLET_BALANCE_API" + " url: " + url);

            final SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            final SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();

            final Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            // This endpoint answers in plain text
            String response = client.newCall(request).execute().body().string();

            // The marker is matched anywhere in the raw text and is posted as its own status.
            if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject responseJson = new JSONObject(response);

                // Any status field, whatever its value, leads to reading data. data must exist, or
                // getJSONObject throws and the catch posts an event with every field null.
                if (responseJson.has("status")) {

                    String status = responseJson.getString("status");
                    JSONObject resJsonData = responseJson.getJSONObject("data");

                    // Each amount falls back to "0" when its key is absent. A JSON null value
                    // comes back from getString as the text "null", which parseDouble rejects
                    // below, ending in the catch.
                    String loyaltyPoints = "0";
                    if (resJsonData.has("loyaltyPoints") && resJsonData.getString("loyaltyPoints") != null) {
                        loyaltyPoints = resJsonData.getString("loyaltyPoints");
                    } else {
                        loyaltyPoints = "0";
                    }

                    String inAppCredits = "0";
                    if (resJsonData.has("inAppCredits") && resJsonData.getString("inAppCredits") != null) {
                        inAppCredits = resJsonData.getString("inAppCredits");
                    } else {
                        inAppCredits = "0";
                    }

                    String paymasterPoints = "0";
                    if (resJsonData.has("paymasterPoints") && resJsonData.getString("paymasterPoints") != null) {
                        paymasterPoints = resJsonData.getString("paymasterPoints");
                    } else {
                        paymasterPoints = "0";
                    }

                    String refundedMoney = "0";
                    if (resJsonData.has("refundedMoney") && resJsonData.getString("refundedMoney") != null) {
                        refundedMoney = resJsonData.getString("refundedMoney");
                    } else {
                        refundedMoney = "0";
                    }

                    String refundedMoneyJp = "0";
                    if (resJsonData.has("refundedMoneyJp") && resJsonData.getString("refundedMoneyJp") != null) {
                        refundedMoneyJp = resJsonData.getString("refundedMoneyJp");
                    } else {
                        refundedMoneyJp = "0";
                    }

                    // Values are stored as parsed doubles, so "12.5" stays "12.5" and "100"
                    // becomes "100.0". A non-numeric amount throws NumberFormatException before
                    // commit, so nothing is saved.
                    sharedPrefsEdit.putString("refunded_money_balance", "" +  Double.parseDouble(refundedMoney));
                    sharedPrefsEdit.putString("wallet_balance", "" +  Double.parseDouble(loyaltyPoints));
                    sharedPrefsEdit.putString("paymaster_points_balance", "" +  Double.parseDouble(paymasterPoints));

                    sharedPrefsEdit.putString("refunded_money_balance", "" +  Double.parseDouble(refundedMoney));
                    // The card key gets the same refundedMoney value and the account key gets
                    // refundedMoneyJp; inAppCredits is not stored.
                    sharedPrefsEdit.putString("card_refunded_money_balance", "" +  Double.parseDouble(refundedMoney));
                    sharedPrefsEdit.putString("account_refunded_money_balance", "" +  Double.parseDouble(refundedMoneyJp));
                    // Saving happens before the status check, so balances from a reply whose
                    // status is not success are stored too.
                    sharedPrefsEdit.commit();

                    if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                        // The success event carries the raw strings from the reply, not the parsed
                        // doubles saved above.
                        EventBus.getDefault().postSticky(new CouponEntryB(status, loyaltyPoints, inAppCredits, paymasterPoints, refundedMoney));

                    } else {

                        // A status other than success posts ERROR with "0" balances and a null
                        // fifth field.
                        EventBus.getDefault().postSticky(new CouponEntryB(AppConstants.ERROR, "0", "0", "0", null));
                    }

                } else if (responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // Refresh the token and retry once
                    if (attempts < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if ((refreshResult != null) && (refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))) {
                            // The nested run repeats the request with the refreshed token and
                            // posts its own sticky event.
                            onRun();
                        } else {
                            EventBus.getDefault().postSticky(new CouponEntryB(AppConstants.INVALID_TOKEN, null, null, null, null));
                        }
                    } else {
                        EventBus.getDefault().postSticky(new CouponEntryB(AppConstants.ERROR, null, null, null, null));
                    }

                } else {
                    // Replies with neither a status nor an invalid-token error post an event with
                    // a null status, the same as the exception path.
                    EventBus.getDefault().postSticky(new CouponEntryB(null, null, null, null, null));
                }
            } else {
                EventBus.getDefault().postSticky(new CouponEntryB(AppConstants.TEMPORARILY_UNAVAILABLE, null, null, null, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().postSticky(new CouponEntryB(null, null, null, null, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so request and parsing errors never reach this
        // hook.
        return null;
    }

}
