/*
 * Fetches the list from the insurance-company endpoint and posts it as an ItemGroup of ProductInfo
 * on the default EventBus. onRun sends an authorized GET request, decrypts the reply, parses each
 * data element into a ProductInfo and posts the list with the reply's status. Every event posted
 * here carries a non-null list, and it is empty on any failure. An invalid-token reply triggers a
 * single call to the inherited refreshAuthToken and a fresh onRun. Only the most recently
 * constructed instance does any work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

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
import app.events.ItemGroup;
import app.model.ProductInfo;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GetInsuranceCompaniesJob extends BaseJob {

    private final int mode;
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Shared by all instances and advanced at each construction, so it always holds the newest
     * job's id.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final String searchText;

    /**
     * Counts onRun calls, including the recursive call after a refresh, so the job refreshes the
     * token at most once.
     */
    private int retryCount;
    private static final String TAG = "GetInsuranceCompaniesJob";

    public GetInsuranceCompaniesJob(int mode, String searchString){
        this.mode = mode;
        this.searchText = searchString;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // A job built before the newest one returns here without posting an event.
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get())
            return;
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // A null searchText makes this call throw NullPointerException, which the outer catch
            // reports as ERROR with an empty list.
            URLEncoder.encode(searchText, "utf-8");
            // The request URL carries no query parameters.
            String url = AppConstants.BASE_URL + AppConstants.GET_INSURANCE_COMPANY_LIST;
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String encryptedResult = client.newCall(request).execute().body().string();
            String result = CryptoUtils.decrypt(encryptedResult);
            if (result != null) {

                // The unavailability marker is checked as a substring of the decrypted text and
                // posted with an empty list.
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // Created before the status check so the failure branches below can post
                        // it. It is filled only on success, so those posts carry an empty list.
                        ArrayList<ProductInfo> items = new ArrayList<ProductInfo>();
                        if (jsonObj.has("status") && jsonObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObj.getString("status");
                            JSONArray dataArray = jsonObj.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);
                                // Elements are parsed in array order, and any parse exception
                                // fails the whole list as ERROR.
                                items.add(new ProductInfo().parse(obj));
                            }
                            EventBus.getDefault().post(new ItemGroup(status, items));
                        } else {
                            if (jsonObj.has("error") && jsonObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // retryCount is 1 on the first pass, which allows a refresh. The
                                // recursive run makes it 2, so a repeated invalid-token reply
                                // posts ERROR.
                                if (retryCount < 2) {
                                    //get new token
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    // After a successful refresh, the recursive onRun posts the
                                    // outcome, so this pass posts nothing.
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
                                        onRun();
                                    else
                                        EventBus.getDefault().post(new ItemGroup(AppConstants.INVALID_TOKEN, items));
                                } else {
                                    EventBus.getDefault().post(new ItemGroup(AppConstants.ERROR, items));
                                }
                            } else {
                                EventBus.getDefault().post(new ItemGroup(AppConstants.ERROR, items));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse failures print the stack trace and post ERROR with a new empty
                        // list.
                        EventBus.getDefault().post(new ItemGroup(AppConstants.ERROR, new ArrayList<ProductInfo>()));
                    }
                } else {
                    EventBus.getDefault().post(new ItemGroup(AppConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<ProductInfo>()));
                }
            } else {
                EventBus.getDefault().post(new ItemGroup(AppConstants.ERROR, new ArrayList<ProductInfo>()));
            }
        } catch (Exception e) {
            // Network and decryption failures end here, also with an empty list and without a
            // stack trace.
            EventBus.getDefault().post(new ItemGroup(AppConstants.ERROR, new ArrayList<ProductInfo>()));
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
