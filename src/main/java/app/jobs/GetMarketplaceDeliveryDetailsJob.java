/*
 * Downloads the marketplace delivery details, which take no parameters, decrypts the reply and
 * posts a NamedRuleList on the default EventBus holding the status and, on success, Address
 * objects built from the data array. Each new instance takes an id from a static counter, and
 * onRun proceeds only for the newest id, so creating another job supersedes any that have not yet
 * run. An invalid-token reply triggers one token refresh and one re-run; other outcomes post ERROR
 * or TEMPORARILY_UNAVAILABLE with a null list.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NamedRuleList;
import app.cart.Address;
import app.events.AuthRefreshCompletedEvent;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GetMarketplaceDeliveryDetailsJob extends BaseJob {

    private static final String TAG = GetMarketplaceDeliveryDetailsJob.class.getSimpleName();
    private final int instanceId;
    /**
     * Counts onRun calls on this instance, so only one token refresh happens per job.
     */
    private int retryCount;
    /**
     * Shared across instances; it holds the newest id handed out.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public GetMarketplaceDeliveryDetailsJob() {
        instanceId = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does its work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // A superseded job posts no event.
            return;
        }

        // Incremented after the guard: 1 on the first run, 2 on the re-run after a refresh.
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS).build();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_DELIVERY_DETAILS;
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url).build();

            // Blocking request; the raw body is passed to CryptoUtils.decrypt before any parsing.
            String result2 = client.newCall(request).execute().body().string();

            String result = CryptoUtils.decrypt(result2);

            if (result != null) {
                // Checks the decrypted text for the unavailable marker before parsing it as JSON.
                if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // The data array is read only when status equals SUCCESS, ignoring case.
                        if (jsonObject.has("status") &&
                                jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");
                            JSONArray categoriesJson = jsonObject.getJSONArray("data");
                            ArrayList<Address> addresses = new ArrayList<>();
                            // Each element of data becomes one Address in array order; an empty
                            // array gives SUCCESS with an empty list.
                            for(int i = 0; i < categoriesJson.length(); i++) {
                                addresses.add(new Address().fromJson(categoriesJson.getJSONObject(i)));
                            }
                            EventBus.getDefault().post(new NamedRuleList(status, addresses));
                        } else {
                            if (jsonObject.has("error") &&
                                    jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // Trace: the first run has retryCount 1 and may refresh and
                                // recurse; the re-run has 2, so a second invalid token posts
                                // ERROR.
                                if (retryCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult == null ||
                                            !refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // A null refresh result or a refresh status other than
                                        // SUCCESS is reported as INVALID_TOKEN.
                                        EventBus.getDefault().post(new NamedRuleList(AppConstants.INVALID_TOKEN, null));
                                    } else
                                        onRun();
                                } else
                                    EventBus.getDefault().post(new NamedRuleList(AppConstants.ERROR, null));
                            } else
                                EventBus.getDefault().post(new NamedRuleList(AppConstants.ERROR, null));
                        }
                    } catch(Exception e) {
                        // Invalid JSON, a missing data array or a failing Address.fromJson end
                        // here as ERROR.
                        e.printStackTrace();
                        EventBus.getDefault().post(new NamedRuleList(AppConstants.ERROR, null));
                    }
                } else
                    EventBus.getDefault().post(new NamedRuleList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            } else
                EventBus.getDefault().post(new NamedRuleList(AppConstants.ERROR, null));

        } catch (Exception e) {
            // Covers failures in building the client, in the request, in the network call or in
            // decryption.
            EventBus.getDefault().post(new NamedRuleList(AppConstants.ERROR, null));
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
