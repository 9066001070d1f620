/*
 * Loads a list of banks from one of two endpoints and delivers it through EventBus in one of two
 * event shapes. isJustPay picks the endpoint and its query parameter (page for JustPay, bankName
 * otherwise), and also whether the reply is decrypted. isLegacy picks GroupList over ChunkGroup
 * for every event posted. Parsed Bank objects travel with a status string; failures post the same
 * event type with an empty list and ERROR, INVALID_TOKEN or TEMPORARILY_UNAVAILABLE as the status.
 * An INVALID_TOKEN reply triggers one refresh through refreshAuthToken, after which onRun calls
 * itself to repeat the whole request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ChunkGroup;
import app.events.GroupList;
import app.model.Bank;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FetchBanksJob extends BaseJob {
    private static final String TAG = "FetchBanksJob";
    private final String bankName;
    /**
     * When true every event this job posts is a GroupList, when false a ChunkGroup; both get the
     * same status and list.
     */
    private final boolean isLegacy;
    private final boolean isJustPay;
    /**
     * Sent only for JustPay requests, as the page query parameter; the money-transfer request
     * ignores it, just as the JustPay request ignores bankName.
     */
    private final int page;

    private final int instanceId;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Counts runs of this instance, including the recursive run after a token refresh; it limits
     * the refresh to the first run.
     */
    private int retryCount;

    public FetchBanksJob(int page, String bankName, boolean isLegacy, boolean isJustPay) {
        super();
        // Each new job takes the next counter value, so only the most recently built FetchBanksJob
        // passes the check in onRun().
        instanceId = instanceCounter.incrementAndGet();
        this.page = page;
        this.bankName = bankName;
        this.isLegacy = isLegacy;
        this.isJustPay = isJustPay;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // The check is repeated on the recursive call after a token refresh, so a FetchBanksJob
        // built while the refresh was under way makes this instance return here with no event at
        // all.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // cancel old instances
            return;
        }
        retryCount++;

        try {
            OkHttpClient httpClient;
            // 60-second connect, write and read limits; a new client is built on every run,
            // including the rerun after a refresh.
            httpClient = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
            SharedPreferences paymasterSharedPref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // The name is encoded before the endpoint is chosen, so this runs for JustPay requests
            // too; spaces become plus signs, for example "First Bank" is sent as First+Bank.
            String urlEncodedBankName = URLEncoder.encode(bankName, "utf-8");
            String requestUrl = AppConstants.BASE_URL;
            if (!isJustPay)
                requestUrl += AppConstants.GET_MONEY_TRANSFER_BANKS + "?bankName=" + urlEncodedBankName;
            else
                requestUrl += AppConstants.GET_JUST_PAY_BANKS + "?page=" + page;

            Log.d(TAG, "GET_MONEY_TRANSFER_BANKS url: " + requestUrl);

            Request authRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, paymasterSharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(requestUrl)
                    .build();

            // Read in full regardless of HTTP status code; everything below looks only at the body
            // text.
            String encryptedResponse = httpClient.newCall(authRequest).execute().body().string();
            String response;
            // only the money-transfer banks response is encrypted, the JustPay response is used as is
            if (isJustPay)
                response = encryptedResponse;
            else
                response = CryptoUtils.decrypt(encryptedResponse);

            Log.d(TAG, "GET_MONEY_TRANSFER_BANKS encryptedResponse: " + encryptedResponse);
            Log.d(TAG, "GET_MONEY_TRANSFER_BANKS response: " + response);

            if (response != null) {
                // A TEMPORARILY_UNAVAILABLE marker anywhere in the text skips parsing and is
                // passed on as the event status, unlike the ERROR status used for the other
                // failures.
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        String status;
                        ArrayList<Bank> bankList = new ArrayList<>();
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // The status put in the event is the server's own string, so its
                            // casing may differ from AppConstants.SUCCESS even though the match
                            // above ignores case.
                            status = jsonObject.getString("status");
                            // A success reply without a data array, or with a bad item, throws
                            // into the catch below, which posts ERROR with a new empty list, so
                            // banks parsed before the bad item are dropped.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject itemJsonObj = jsonArray.getJSONObject(i);
                                Bank bank = new Bank();
                                // The list holds whatever object parseJson returns, not the Bank
                                // created on the line above.
                                bank = bank.parseJson(itemJsonObj);
                                bankList.add(bank);
                            }
                            if (!isLegacy)
                                EventBus.getDefault().post(new ChunkGroup(status, bankList));
                            else
                                EventBus.getDefault().post(new GroupList(status, bankList));
                        } else if (jsonObject.has("error")) {
                            String error = jsonObject.getString("error");
                            if (error.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // retryCount is 1 on the first run, so a refresh is attempted; the
                                // recursive onRun raises it to 2, so a second INVALID_TOKEN reply
                                // skips this block and falls through to the ERROR event below.
                                if (retryCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The rerun posts its own event, so this run returns
                                        // without posting a second one.
                                        onRun();
                                        return;
                                    } else {
                                        // A failed refresh is reported with INVALID_TOKEN as the
                                        // status, apart from the generic ERROR.
                                        if (!isLegacy)
                                            EventBus.getDefault().post(new ChunkGroup(AppConstants.INVALID_TOKEN, bankList));
                                        else
                                            EventBus.getDefault().post(new GroupList(AppConstants.INVALID_TOKEN, bankList));
                                        return;
                                    }
                                }
                            }

                            // Reached for any other error value, and for INVALID_TOKEN once the
                            // single refresh is used up.
                            if (!isLegacy)
                                EventBus.getDefault().post(new ChunkGroup(AppConstants.ERROR, bankList));
                            else
                                EventBus.getDefault().post(new GroupList(AppConstants.ERROR, bankList));
                        } else {
                            // A reply with neither a success status nor an error key.
                            if (!isLegacy)
                                EventBus.getDefault().post(new ChunkGroup(AppConstants.ERROR, bankList));
                            else
                                EventBus.getDefault().post(new GroupList(AppConstants.ERROR, bankList));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!isLegacy)
                            EventBus.getDefault().post(new ChunkGroup(AppConstants.ERROR, new ArrayList<Bank>()));
                        else
                            EventBus.getDefault().post(new GroupList(AppConstants.ERROR, new ArrayList<Bank>()));
                    }
                } else {
                    if (!isLegacy)
                        EventBus.getDefault().post(new ChunkGroup(AppConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<Bank>()));
                    else
                        EventBus.getDefault().post(new GroupList(AppConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<Bank>()));
                }
            } else {
                if (!isLegacy)
                    EventBus.getDefault().post(new ChunkGroup(AppConstants.ERROR, new ArrayList<Bank>()));
                else
                    EventBus.getDefault().post(new GroupList(AppConstants.ERROR, new ArrayList<Bank>()));
            }
        } catch (Exception e) {
            // Failures of the request itself, such as network timeouts, are reported with ERROR
            // and are not printed.
            if (!isLegacy)
                EventBus.getDefault().post(new ChunkGroup(AppConstants.ERROR, new ArrayList<Bank>()));
            else
                EventBus.getDefault().post(new GroupList(AppConstants.ERROR, new ArrayList<Bank>()));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun turns the exceptions from its try block into events instead of throwing them, so
        // this hook does not decide the outcome of those failures.
        return null;
    }
}
