/*
 * Fetches the user's bank accounts from the server, caches them in shared preferences as a JSON
 * list of payment cards, and reports the outcome on the default EventBus as a
 * GetAllBankAccountsWebJobCompletedEvent. The request body and the reply both pass through
 * CryptoUtils, and the stored access token is sent as the authorization header. A reply saying the
 * token is invalid leads to one token refresh and a nested rerun of onRun(), capped by the
 * attempts counter. Subscribers may receive SUCCESS, ERROR, INVALID_TOKEN, TEMPORARILY_UNAVAILABLE
 * or a null status.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.GetAllBankAccountsWebJobCompletedEvent;
import app.model.BankAccount;
import app.model.PaymentCard;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class BankAccountsJob extends BaseJob {
    /**
     * Shared by every instance and incremented by each construction: after three jobs are created
     * it reads 3, so only the job holding ticket 3 passes the check in onRun() and the other two
     * return without posting any event.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final int ticket = sequence.incrementAndGet();
    private static final String TAG = "BankAccountsJob";
    /**
     * Reassigned on every run; the editor gathers the cache update that is written with commit()
     * before the success event is posted.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Counts onRun() calls on this instance, including the nested call after a refresh: the first
     * call sees 1 and may refresh, the rerun sees 2, so a second INVALID_TOKEN reply posts ERROR
     * instead of refreshing again.
     */
    private int attempts;

    @Override
    public void onAdded() {

    }

    /**
     * Nothing happens on queueing or cancellation; results are reported only from onRun().
     */
    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does the work
        if (sequence.get() != 0 && ticket != sequence.get()) return;

        attempts += 1;
        try {
            // A new client is built on each run with 60-second connect, write and read timeouts; a
            // timeout throws into the outer catch, which posts a null status.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.GET_ALL_USER_BANK_ACCOUNTS;
            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            editor = prefs.edit();
            // The body has two layers: the device ID is encrypted and stored under deviceUuid, and
            // then the whole JSON text is encrypted again and sent as text/plain.
            JSONObject jsonObject = new JSONObject();
            String deviceUUID = CryptoUtils.encrypt(prefs.getString(AppConstants.DEVICE_ID, ""));
            jsonObject.put("deviceUuid", deviceUUID);
            String json = jsonObject.toString();

            Log.d(TAG, "GET_ALL_USER_BANK_ACCOUNTS url: " + url);

            RequestBody body = RequestBody.create(
                    MediaType.parse("text/plain; charset=utf-8"), CryptoUtils.encrypt(json)
            );

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String encryptedResult = client.newCall(request).execute().body().string();

            String result = CryptoUtils.decrypt(encryptedResult);
            Log.d(TAG, "GET_ALL_USER_BANK_ACCOUNTS result received");
            // A null decrypt result is reported as ERROR. A decrypted reply that contains the
            // marker is reported as TEMPORARILY_UNAVAILABLE, so callers must treat both.
            if (result != null) {
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.has("status")) {
                            String s = object.getString("status");
                            if (s.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                JSONObject data = object.getJSONObject("data");
                                // Each element of data.accountNumberPojo becomes one BankAccount,
                                // wrapped in a PaymentCard whose ID is the account number
                                // converted to a string by concatenation.
                                JSONArray jsonArray = data.getJSONArray("accountNumberPojo");
                                PaymentCard paymentCard;
                                List<PaymentCard> paymentCards = new ArrayList<>();
                                List<PaymentCard> cards = new ArrayList<>();
                                for (int index = 0; index < jsonArray.length(); index += 1) {
                                    JSONObject accountJson = jsonArray.getJSONObject(index);
                                    paymentCard = new PaymentCard();
                                    BankAccount bankAccount = new BankAccount().fromJson(accountJson);
                                    paymentCard.setCardId(bankAccount.getAccountNumber() + "");
                                    paymentCard.setDefault(bankAccount.isDefaultStatus());
                                    paymentCard.setAccountDetails(bankAccount);
                                    paymentCards.add(paymentCard);
                                    cards.add(paymentCard);
                                }

                                // The cache holds the Gson JSON array of the cards; an empty
                                // result removes the key instead, so readers find no entry rather
                                // than an empty array.
                                if (cards.size() > 0) {
                                    Gson gson = new Gson();
                                    String json_ = gson.toJson(cards);
                                    editor.putString(AppConstants.USER_BANK_ACCOUNTS, json_);
                                } else {
                                    editor.remove(AppConstants.USER_BANK_ACCOUNTS);
                                }
                                // commit() writes synchronously, so a subscriber that reads
                                // USER_BANK_ACCOUNTS when the success event arrives sees the new
                                // list.
                                editor.commit();

                                EventBus.getDefault().post(new GetAllBankAccountsWebJobCompletedEvent("", AppConstants.SUCCESS));
                            } else {
                                // Any status other than SUCCESS, compared ignoring case, is
                                // reported as ERROR and writes nothing to the cache.
                                EventBus.getDefault().post(new GetAllBankAccountsWebJobCompletedEvent(null, AppConstants.ERROR));
                            }
                        } else if (object.has("error")) {
                            String error = object.getString("error");
                            if (error.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                if (attempts < 2) {
                                    // Refresh the token and run again
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The nested run reads the refreshed access token from
                                        // preferences and posts its own event. If a newer job of
                                        // this kind was created in the meantime, its ticket check
                                        // returns early and this job posts no event at all.
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new GetAllBankAccountsWebJobCompletedEvent(null, AppConstants.INVALID_TOKEN));
                                    }
                                } else {
                                    EventBus.getDefault().post(new GetAllBankAccountsWebJobCompletedEvent(null, AppConstants.ERROR));
                                }
                            } else {
                                EventBus.getDefault().post(new GetAllBankAccountsWebJobCompletedEvent(null, AppConstants.ERROR));
                            }
                        } else {
                            // The reply has neither a status nor an error field.
                            EventBus.getDefault().post(new GetAllBankAccountsWebJobCompletedEvent(null, AppConstants.ERROR));
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        // Malformed JSON, or a missing data or accountNumberPojo field, lands here
                        // and is reported with a null status rather than ERROR.
                        EventBus.getDefault().post(new GetAllBankAccountsWebJobCompletedEvent(null, null));
                    }
                } else {
                    EventBus.getDefault().post(new GetAllBankAccountsWebJobCompletedEvent(null, AppConstants.TEMPORARILY_UNAVAILABLE));
                }
            } else {
                EventBus.getDefault().post(new GetAllBankAccountsWebJobCompletedEvent(null, AppConstants.ERROR));
            }

        } catch (Exception e) {
            // Network, timeout and encryption failures are likewise reported with a null status.
            EventBus.getDefault().post(new GetAllBankAccountsWebJobCompletedEvent(null, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // A null constraint hands the retry choice to the job queue library.
        return null;
    }
}
