/*
 * Fetches the user's bank accounts from the server and reports the outcome as a BankAccountsEvent
 * on the default EventBus. onRun sends a GET with the stored access token and decrypts the reply.
 * It then branches on whether the JSON has a status key. With a status of success, it turns the
 * data array into PaymentCard objects, saves the linked subset to shared preferences and posts all
 * of them. Without a status, an invalid-token error triggers a token refresh and a second run of
 * onRun. Exceptions are caught and posted as an event whose data and status are both null.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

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
import app.events.BankAccountsEvent;
import app.model.BankAccount;
import app.model.PaymentCard;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Job that loads all bank accounts.
 */
public class GetBankAccountsJob extends BaseJob {
    /**
     * Taken from the shared counter at construction. For example, after three instances are
     * created they hold 1, 2 and 3 and the counter reads 3, so only the third passes the check in
     * onRun.
     */
    private final int jobId = jobCounter.incrementAndGet();
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    private static final String TAG = "GetBankAccountsJob";
    /**
     * Counts onRun calls on this instance, including the nested call made after a token refresh,
     * and so limits that retry to one.
     */
    private int runCount;


    /**
     * Assigned at the start of each onRun. The editor is committed only on the success path.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;


    @Override public void onRun() throws Throwable {

        // Only the most recently created instance of this job does any work
        if (jobCounter.get() != 0 && jobId != jobCounter.get()) {
            return;
        }
        runCount++;
        try {
            // Connect, write and read each time out after 60 seconds. A timeout throws into the
            // outer catch, which posts an event with null data and status.
            final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
            final String url = AppConstants.BASE_URL + AppConstants.GET_ALL_BANK_ACCOUNTS;
            final Context context = this.getApplicationContext();
            preferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            editor = preferences.edit();
            Log.d(TAG, "GET_ALL_BANK_ACCOUNTS url: " + url);
            // The stored token is sent unchanged as the Authorization value, and an empty string
            // is sent when none is saved.
            final Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();
            final String encryptedResult = httpClient.newCall(request).execute().body().string();
            // A null result from decryption is reported the same way as a temporarily unavailable
            // server.
            final String result = CryptoUtils.decrypt(encryptedResult);
            if (result != null) {
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        final JSONObject jResult = new JSONObject(result);
                        // A body without status is an error reply, and only an invalid-token error
                        // can lead to the retry below.
                        if (!jResult.has("status")) {
                            if (jResult.has("error") && jResult.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                Log.d(TAG, "payment package on run count: " + this.runCount);
                                // Retry once after the token has been refreshed
                                if (this.runCount < 2) {
                                    // Trace: the first call has runCount 1, refreshes, and on
                                    // success calls onRun again, making runCount 2. If that call
                                    // also gets an invalid token, it skips this block and posts
                                    // ERROR.
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        onRun();
                                        return;
                                    }
                                    // Reached when the refresh returned no event or a non-success
                                    // status, so INVALID_TOKEN is posted instead of ERROR.
                                    EventBus.getDefault().post(new BankAccountsEvent(null, AppConstants.INVALID_TOKEN));
                                    return;
                                }
                            }
                            // Reached for every other error reply and for an invalid token on the
                            // second run.
                            EventBus.getDefault().post(new BankAccountsEvent(null, AppConstants.ERROR));
                            return;
                        }
                        else {
                            if (jResult.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                                final JSONArray data = jResult.getJSONArray("data");
                                final List<PaymentCard> paymentCards = new ArrayList<PaymentCard>();
                                final List<PaymentCard> linkedBankAccounts = new ArrayList<PaymentCard>();
                                String paymentCardsJson = "";
                                // Each entry is parsed into a BankAccount and wrapped in a
                                // PaymentCard whose id is the account id as text. Cards whose
                                // justPayType is 2 are also collected as linked accounts.
                                for (int i = 0; i < data.length(); ++i) {
                                    final JSONObject jAccount = data.getJSONObject(i);
                                    final PaymentCard paymentCard = new PaymentCard();
                                    final BankAccount bankAccount = new BankAccount().fromJson(jAccount);
                                    paymentCard.setCardId("" + bankAccount.getId());
                                    paymentCard.setDefault(bankAccount.isDefaultStatus());
                                    paymentCard.setAccountDetails(bankAccount);
                                    paymentCards.add(paymentCard);
                                    if (paymentCard.getAccountDetails().getJustPayType() == 2) {
                                        linkedBankAccounts.add(paymentCard);
                                    }
                                }
                                if (paymentCards.size() > 0) {
                                    paymentCardsJson = new Gson().toJson(paymentCards);
                                }
                                // The preference holds only the linked accounts. With some
                                // accounts but none of type 2 it is set to an empty JSON array,
                                // and with no accounts the key is removed.
                                if (paymentCards.size() > 0) {
                                    final String linkedBankAccountsJson = new Gson().toJson(linkedBankAccounts);
                                    this.editor.putString(AppConstants.USER_BANK_ACCOUNTS, linkedBankAccountsJson);
                                }
                                else {
                                    this.editor.remove(AppConstants.USER_BANK_ACCOUNTS);
                                }
                                // commit writes synchronously, so the preference is updated before
                                // the event is posted.
                                this.editor.commit();
                                // The event carries all accounts, not just the linked ones. Its
                                // JSON is an empty string when the data array is empty.
                                EventBus.getDefault().post(new BankAccountsEvent(paymentCardsJson, AppConstants.SUCCESS));
                                return;
                            }
                            EventBus.getDefault().post(new BankAccountsEvent(null, AppConstants.ERROR));
                            return;
                        }
                    }
                    catch (Exception e2) {
                        Log.d(TAG, "GetAllBankAccountsForManageAccountsWebJobCompletedEvent2:" + e2.getMessage());
                        // Parse failures, such as a missing data array or a malformed entry, post
                        // an event whose data and status are both null.
                        EventBus.getDefault().post(new BankAccountsEvent(null, null));
                        return;
                    }
                }
                EventBus.getDefault().post(new BankAccountsEvent(null, AppConstants.TEMPORARILY_UNAVAILABLE));
            }
            else {
                EventBus.getDefault().post(new BankAccountsEvent(null, AppConstants.TEMPORARILY_UNAVAILABLE));
            }
        }
        catch (Exception e3) {
            Log.d(TAG, "GetAllBankAccountsForManageAccountsWebJobCompletedEvent2:" + e3.getMessage());
            EventBus.getDefault().post(new BankAccountsEvent(null, null));
        }
    }

    @Override protected void onCancel(int currentRunCount, Throwable throwable) {

    }

    @Override protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
            int currentRunCount) {
        return null;
    }

    @Override public void onAdded() {

    }


}
