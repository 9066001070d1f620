/*
 * Loads one page of foreign money-transfer refunds and delivers it as a DetailSection event on the
 * default EventBus, pairing a list with a status label. onRun sends an authorised GET for the
 * requested page with 60-second timeouts and decrypts the body through CryptoUtils. On a success
 * status it turns each element of the data array into a ForeignCashTransfer. Every failure path
 * posts an empty list, never null, labelled as error, invalid token or temporarily unavailable.
 * Only the newest instance runs, and an invalid-token reply triggers one token refresh and one
 * rerun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.DetailSection;
import app.model.ForeignCashTransfer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ForeignRefundsJob extends BaseJob {

    private static final String TAG = "ForeignRefundsJob";

    private final int jobSerial;
    /**
     * Shared by all instances; each constructor takes the next value, so only the job built last
     * passes the serial check, and older jobs return without posting.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * Fetched again on every run, the rerun after a refresh included, together with its editor.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * The first run makes this 1 and the rerun after a refresh makes it 2, so the token is
     * refreshed at most once per instance.
     */
    private int retryCount;

    /**
     * Sent as the page_no query value; this class checks no range.
     */
    private final int pageNo;

    public ForeignRefundsJob(int pageNo){
        super();
        jobSerial = instanceCounter.incrementAndGet();
        this.pageNo = pageNo;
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

            String url = AppConstants.BASE_URL + AppConstants.GET_FOREIGN_MT_REFUNDS + "?page_no=" + pageNo;
            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            editor = prefs.edit();
            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();

            String result = client.newCall(request).execute().body().string();

            // A null from decrypt posts the error label; the unavailable test runs on the
            // decrypted text.
            result = CryptoUtils.decrypt(result);

            if(result != null) {

                if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject object = new JSONObject(result);

                        // Any reply with a status field stays in this branch: a status other than
                        // success posts the error label and never reaches the invalid-token test
                        // below.
                        if (object.has("status")) {
                            String status = object.getString("status");
                            if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                JSONArray jsonArray = object.getJSONArray("data");
                                // Elements are added in array order; a data field that isn't an
                                // array, or an element that isn't an object, throws, and the catch
                                // below posts an empty error section.
                                ArrayList<ForeignCashTransfer> MoneyTransferArrayList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject eachObject = jsonArray.getJSONObject(i);
                                    MoneyTransferArrayList.add(new ForeignCashTransfer().parseJson(eachObject));
                                }
                                EventBus.getDefault().post(new DetailSection(MoneyTransferArrayList, AppConstants.SUCCESS));

                            } else
                                EventBus.getDefault().post(new DetailSection(new ArrayList<>(), AppConstants.ERROR));
                        }else if (object.has("error") && object.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Refresh the access token and run again, at most once.
                            if(retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun sends a fresh request; if a newer job exists by
                                    // then, the serial check ends it without posting.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new DetailSection(new ArrayList<>(), AppConstants.INVALID_TOKEN));
                                }
                            }else EventBus.getDefault().post(new DetailSection(new ArrayList<>(), AppConstants.ERROR));
                        }else {
                            EventBus.getDefault().post(new DetailSection(new ArrayList<>(), AppConstants.ERROR));
                        }

                    }catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new DetailSection(new ArrayList<>(), AppConstants.ERROR));
                    }
                }else EventBus.getDefault().post(new DetailSection(new ArrayList<>(), AppConstants.TEMPORARILY_UNAVAILABLE));
            }else  EventBus.getDefault().post(new DetailSection(new ArrayList<>(), AppConstants.ERROR));

        }catch (Exception e){
            e.printStackTrace();
            // Catches failures of the request, of reading the body and of decryption, still with
            // an empty list.
            EventBus.getDefault().post(new DetailSection(new ArrayList<>(), AppConstants.ERROR));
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
