/*
 * Looks up the recipient of a receive-money request. It POSTs the encrypted username, and when the
 * decrypted reply has both a displayName and a fundTransferBank, it posts a PriceEntry with that
 * name and a Bank parsed from it. Other outcomes post a PriceEntry holding only a status: the
 * server's own status, FAILURE, ERROR, or a separate status string for SocketTimeoutException. A
 * ticket from a static counter shared by all instances lets only the newest job send its request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.Bank;
import app.events.PriceEntry;
import org.greenrobot.eventbus.EventBus;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.RequestBody;

public class ReceiveMoneyUserJob extends BaseJob {

    private static final String TAG = "ReceiveMoneyUserJob";
    private int runCount;
    private final String username;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Each construction bumps the shared counter, so a job created earlier than the latest one
     * returns from onRun without a request.
     */
    private final int ticket = instanceCounter.incrementAndGet();


    public ReceiveMoneyUserJob(String username) {
        this.username = username;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this kind does the request
        if (instanceCounter.get() != 0 && ticket != instanceCounter.get()) {
            return;
        }

        runCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            String MAIN_URL = AppConstants.BASE_URL + AppConstants.POST_SEARCH_RECEIVE_MONEY_USER;
            MediaType JSON
                    = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String authToken = sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "");
            JSONObject json = new JSONObject();
            // The username is encrypted on its own, then the JSON text holding it is encrypted
            // again before sending.
            json.put("username", CryptoUtils.encrypt(this.username));

            String json_string = json.toString();
            String encRequest = CryptoUtils.encrypt(json_string);

            // The media type is text/plain because the body is the encrypted string, not raw JSON.
            RequestBody requestBody = RequestBody.create(JSON, encRequest);
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, authToken)
                    .post(requestBody)
                    .url(MAIN_URL)
                    .build();
            Response response = client.newCall(request).execute();
            String encryptedResult = response.body().string();
            String result = CryptoUtils.decrypt(encryptedResult);

            if (result != null) {
                // In this job, the marker reply is reported as ERROR rather than as a separate
                // status.
                if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new PriceEntry(AppConstants.ERROR, null, null, ""));
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(result);

                    if (obj.has("status")) {
                        String status = obj.getString("status");

                        if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // A JSON null "data" counts as missing, so the success status is
                            // posted without a name or bank.
                            if (obj.has("data") && !obj.isNull("data")) {
                                JSONObject dataObj = obj.getJSONObject("data");

                                if (dataObj != null) {
                                    // Both fields must be present and non-null; a displayName
                                    // without fundTransferBank, for example, still posts the
                                    // status with null name and bank.
                                    if (dataObj.has("displayName") && !dataObj.isNull("displayName")
                                            && dataObj.has("fundTransferBank") && !dataObj.isNull("fundTransferBank")) {
                                        String displayName = dataObj.getString("displayName");
                                        // Bank.parseJson builds the sender bank from the nested
                                        // object; anything it throws lands in the inner catch and
                                        // posts ERROR.
                                        Bank senderBank = new Bank().parseJson(dataObj.getJSONObject("fundTransferBank"));
                                        EventBus.getDefault().post(new PriceEntry(status, displayName, senderBank, ""));
                                    } else {
                                        EventBus.getDefault().post(new PriceEntry(status, null, null, ""));
                                    }
                                } else {
                                    EventBus.getDefault().post(new PriceEntry(status, null, null, ""));
                                }

                            } else {
                                EventBus.getDefault().post(new PriceEntry(status, null, null, ""));
                            }
                        } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {
                            if (!obj.has("data") || obj.getString("data") == null) {
                                EventBus.getDefault().post(new PriceEntry(AppConstants.FAILURE, null, null, ""));
                            } else {
                                EventBus.getDefault().post(new PriceEntry(status, null, null, ""));
                            }
                        } else {
                            // Any other status text is forwarded as received, with no name or
                            // bank.
                            EventBus.getDefault().post(new PriceEntry(status, null, null, ""));
                        }
                    } else {
                        if (obj.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) {
                            EventBus.getDefault().post(new PriceEntry(AppConstants.FAILURE, null, null, ""));
                        } else if (obj.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                            EventBus.getDefault().post(new PriceEntry(AppConstants.INSUFFICIENT_FUNDS, null, null, ""));
                        } else {
                            EventBus.getDefault().post(new PriceEntry(AppConstants.ERROR, null, null, ""));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new PriceEntry(AppConstants.ERROR, null, null, ""));
                }
            } else {
                EventBus.getDefault().post(new PriceEntry(AppConstants.ERROR, null, null, ""));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts post a status string distinct from ERROR.
            EventBus.getDefault().post(new PriceEntry("mcash_account_validation_timeout", null, null, ""));
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new PriceEntry(AppConstants.ERROR, null, null, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    /**
     * onRun catches every Exception itself and reports failures as PriceEntry events, so this hook
     * only sees throwables that escape those catches.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
