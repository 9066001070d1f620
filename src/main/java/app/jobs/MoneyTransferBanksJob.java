/*
 * Fetches a list of banks for money transfer and delivers it as a DefaultedList event on the
 * default EventBus. The justPay flag picks the source: when false, it queries the money-transfer
 * bank endpoint filtered by bank name and decrypts the reply with CryptoUtils; when true, it
 * queries the Just Pay endpoint by page and parses the body as received. A success status turns
 * every element of the data array into a Bank. Any other outcome, and cancellation too, posts an
 * empty list with an error, invalid-token or temporarily-unavailable label. Only the newest
 * instance runs, and an invalid-token reply leads to one token refresh and one rerun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.DefaultedList;
import app.model.Bank;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MoneyTransferBanksJob extends BaseJob {

    private static final String TAG = "MoneyTransferBanksJob";

    private final int jobSerial;
    private final boolean secure;
    private final boolean justPay;
    private final String bankName;
    /**
     * Each constructor takes the next value; a job whose serial no longer equals the count returns
     * from onRun without posting anything.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * Raised per onRun call, so the refresh branch below runs only on the first pass.
     */
    private int retryCount;

    /**
     * Sent only in the Just Pay URL.
     */
    private final int page;

    public  MoneyTransferBanksJob(int page, String bankName, boolean secure, boolean justPay){
        super();
        jobSerial = instanceCounter.incrementAndGet();
        this.page = page;
        this.bankName = bankName;
        this.secure = secure;
        this.justPay = justPay;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work.
        if (instanceCounter.get() != 0 && jobSerial != instanceCounter.get()) {
            return;
        }

        retryCount++;

        try {

            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60,TimeUnit.SECONDS).build();

            SharedPreferences settings = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = "";
            // Encoded in both modes, so bankName must be non-null even when justPay is true:
            // URLEncoder throws on null, and the outer catch posts the error label.
            String bankName1 = URLEncoder.encode(bankName,"utf-8");

            if(!justPay) url = AppConstants.BASE_URL + AppConstants.GET_MONEY_TRANSFER_BANKS + "?bankName=" +bankName1;
            else url = AppConstants.BASE_URL + AppConstants.GET_JUST_PAY_BANKS + "?page=" + page;

            Log.d(TAG, "GET_MONEY_TRANSFER_BANKS url: "+url);
            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, settings.getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();
            String result = client.newCall(request).execute().body().string();

            // Keeps the body as received so it can be logged next to the decrypted form.
            String encryptedResult = result;

            // Just Pay bank lists are not encrypted.
            if(!justPay) result = CryptoUtils.decrypt(result);

            Log.d(TAG, "GET_MONEY_TRANSFER_BANKS encryptedResponse: "+encryptedResult);
            Log.d(TAG, "GET_MONEY_TRANSFER_BANKS response: "+result);

            if(result != null) {

                if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject object = new JSONObject(result);

                        ArrayList<Bank> bankArrayList = new ArrayList<>();

                        // Success needs a status equal to AppConstants.SUCCESS, ignoring case;
                        // bankArrayList is filled only here, so the failure branches below always
                        // pass an empty list.
                        if (object.has("status") && object.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = object.getString("status");
                            JSONArray jsonArray = object.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject eachObject = jsonArray.getJSONObject(i);
                                bankArrayList.add(new Bank().parseJson(eachObject));
                            }
                            EventBus.getDefault().post(new DefaultedList(status, bankArrayList));

                        } else if (object.has("error") && object.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Refresh the access token and run again, at most once.
                            if(retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun raises retryCount to 2 and repeats the staleness
                                    // check, so it may end silently if a newer job was built
                                    // meanwhile.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new DefaultedList(AppConstants.INVALID_TOKEN, bankArrayList));
                                }
                            }else EventBus.getDefault().post(new DefaultedList(AppConstants.ERROR, bankArrayList));
                        } else {
                            EventBus.getDefault().post(new DefaultedList(AppConstants.ERROR, bankArrayList));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Malformed JSON or a bad array element ends here with a fresh empty list.
                        EventBus.getDefault().post(new DefaultedList(AppConstants.ERROR, new ArrayList<>()));
                    }
                }else EventBus.getDefault().post(new DefaultedList(AppConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<>()));
            }else  EventBus.getDefault().post(new DefaultedList(AppConstants.ERROR, new ArrayList<>()));

        }catch (Exception e){
            // Network, encoding and decryption failures end here without a printed stack trace.
            EventBus.getDefault().post(new DefaultedList(AppConstants.ERROR, new ArrayList<>()));

        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

        // Unlike the other jobs, a cancelled job is reported, so a listener waiting for the bank
        // list still gets an event, with the error label.
        EventBus.getDefault().post(new DefaultedList(AppConstants.ERROR, new ArrayList<>()));

    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
