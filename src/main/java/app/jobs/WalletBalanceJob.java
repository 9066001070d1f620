/*
 * Fetches the user's wallet balances with an unencrypted GET from a queued background job, saves
 * them to the app's preference file and publishes them as a sticky CouponHolder. Because the
 * events are sticky, EventBus keeps the latest one for subscribers that register later. onRun
 * returns early if a newer WalletBalanceJob was constructed. A status reply writes the balances to
 * preferences and then posts them. An invalid-token error triggers BaseJob's refreshAuthToken and
 * at most one nested onRun on the same instance, limited by attempts. Other failures post a holder
 * with all fields null.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.CouponHolder;
import com.birbit.android.jobqueue.RetryConstraint;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class WalletBalanceJob extends BaseJob {

    private static final String TAG = "WalletBalanceJob";

    /**
     * Compared with the shared counter in onRun, so that when several balance jobs are created
     * only the latest one fetches.
     */
    private final int instanceId;
    /**
     * Only ever incremented and shared across all WalletBalanceJob instances.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Number of onRun entries on this instance; the token refresh is allowed only while it is
     * below 2.
     */
    private int attempts;

    public WalletBalanceJob() {
        instanceId = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {
        // Job has been added to your queue
    }

    @Override
    public void onRun() throws Throwable {
        // your background work happens here
        // don't worry about creating a new thread for running your job
        // job manager already handles background threads

        // Only the most recently created job of this kind does the work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;

        // Counted before the request, so the nested run after a refresh sees attempts == 2.
        attempts++;
        try {
            // Shorter limits than the payment jobs: 10 seconds for connect and write, 15 seconds
            // for read. There is no separate timeout catch, so a timeout ends up as the all-null
            // holder.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS).build();

            String url;
            url = AppConstants.BASE_URL +
                    AppConstants.WALLET_BALANCE_API;

            // The same preference file supplies the access token and receives the balances written
            // below.
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();


            // Plain GET with only the Authorization header. Neither the request nor the reply
            // passes through CryptoUtils.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String responseString = client.newCall(request).execute().body().string();

            // The unavailable marker is forwarded as the holder's status rather than being mapped
            // to ERROR.
            if (responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().postSticky(new CouponHolder(AppConstants.TEMPORARILY_UNAVAILABLE, null, null, null, null));
                return;
            }

            // A non-JSON reply throws here and is reported through the catch as an all-null
            // holder.
            JSONObject mainObj = new JSONObject(responseString);

            if (mainObj.has("status")) {
                String status = mainObj.getString("status");
                // A status reply must include a data object; without one, getJSONObject throws and
                // the catch posts the all-null holder.
                JSONObject dataObj = mainObj.getJSONObject("data");

                // Each balance defaults to "0" when its key is absent.
                String loyaltyPoints = "0";
                if (dataObj.has("loyaltyPoints") && dataObj.getString("loyaltyPoints") != null) {
                    loyaltyPoints = dataObj.getString("loyaltyPoints");
                }

                String inAppCredits = "0";
                if (dataObj.has("inAppCredits") && dataObj.getString("inAppCredits") != null) {
                    inAppCredits = dataObj.getString("inAppCredits");
                }

                String paymasterPoints = "0";
                if (dataObj.has("paymasterPoints") && dataObj.getString("paymasterPoints") != null) {
                    paymasterPoints = dataObj.getString("paymasterPoints");
                }

                String refundedMoney = "0";
                if (dataObj.has("refundedMoney") && dataObj.getString("refundedMoney") != null) {
                    refundedMoney = dataObj.getString("refundedMoney");
                }

                String refundedMoneyJp = "0";
                if (dataObj.has("refundedMoneyJp") && dataObj.getString("refundedMoneyJp") != null) {
                    refundedMoneyJp = dataObj.getString("refundedMoneyJp");
                }

                // Each value is parsed as a double and stored back as text, so a reply of "12" is
                // saved as "12.0". A non-numeric value throws NumberFormatException before commit,
                // which leaves the stored balances unchanged and posts the all-null holder.
                editor.putString("refunded_money_balance", "" + Double.parseDouble(refundedMoney));
                editor.putString("wallet_balance", "" + Double.parseDouble(loyaltyPoints));
                editor.putString("paymaster_points_balance", "" + Double.parseDouble(paymasterPoints));
                editor.putString(AppConstants.INAPP_CREDIT_BALANCE, "" + Double.parseDouble(inAppCredits));
                editor.putString("refunded_money_balance", "" + Double.parseDouble(refundedMoney));

                // Card and account refunds are stored under separate keys: the card key uses
                // refundedMoney and the account key uses refundedMoneyJp.
                editor.putString("card_refunded_money_balance", "" + Double.parseDouble(refundedMoney));
                editor.putString("account_refunded_money_balance", "" + Double.parseDouble(refundedMoneyJp));
                // commit writes synchronously, so the balances are already saved before the event
                // below is posted.
                editor.commit();

                // The balances are written whatever the status is, but only a success status
                // passes them to subscribers, as the raw strings from the reply. Any other status
                // posts ERROR with every balance set to "0".
                if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                    EventBus.getDefault().postSticky(new CouponHolder(status, loyaltyPoints, inAppCredits, paymasterPoints, refundedMoney));
                } else {
                    EventBus.getDefault().postSticky(new CouponHolder(AppConstants.ERROR, "0", "0", "0","0"));
                }

            } else if (mainObj.has("error")) {
                String message = mainObj.getString("error");
                if (message.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // Retry once after a successful token refresh
                    if (attempts < 2) {
                        // Synchronous refresh through BaseJob. After a success, the nested onRun
                        // posts the holder; after null or a non-success result, INVALID_TOKEN is
                        // posted with null balances.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                            onRun();
                        else
                            EventBus.getDefault().postSticky(new CouponHolder(AppConstants.INVALID_TOKEN, null, null, null, null));

                    } else {
                        // The invalid token came back again after a refresh (attempts is 2), so
                        // the result is ERROR with null balances.
                        EventBus.getDefault().postSticky(new CouponHolder(AppConstants.ERROR, null, null, null, null));
                    }
                } else {
                    // Any error other than an invalid token gives a holder whose status and
                    // balances are all null.
                    EventBus.getDefault().postSticky(new CouponHolder(null, null, null, null, null));
                }
            } else {
                // A reply with neither a status nor an error key is treated the same way as an
                // unknown error.
                EventBus.getDefault().postSticky(new CouponHolder(null, null, null, null, null));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Every exception, including timeouts, parse failures and number format failures, ends
            // here as the all-null sticky holder, and onRun returns normally.
            EventBus.getDefault().postSticky(new CouponHolder(null, null, null, null, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Job has exceeded retry attempts or shouldReRunOnThrowable() has decided
        // to cancel this job.
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // An error occurred in onRun()
        // Return value determines whether this job should retry or cancel. You can further
        // specify a backoff strategy or change the job's priority. You can also apply the
        // delay to the whole group to preserve jobs' running order.
        return null;
    }
}
