/*
 * Loads one page of trending marketplace products for a category, a sub-category and a search
 * text, and delivers them as a FeatureSet event on the default EventBus. onRun sends an authorised
 * GET with 60-second timeouts and decrypts the reply with CryptoUtils. On a success status it
 * turns each element of the data array into a MarketplaceProduct. Other outcomes post a null list
 * with an error, invalid-token or temporarily-unavailable label. Only the newest instance runs,
 * and an invalid-token reply leads to one token refresh and one rerun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.FeatureSet;
import app.cart.MarketplaceProduct;
import app.events.AuthRefreshCompletedEvent;
import kotlin.text.Charsets;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class TrendingJob extends BaseJob {

    private static final String TAG = "TrendingJob";

    private final int jobSerial;
    /**
     * Each constructor takes the next value, so only the job built last passes the serial check in
     * onRun; older jobs end without posting.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * The first run makes this 1 and the rerun after a refresh makes it 2, which blocks a second
     * refresh.
     */
    private int retryCount;

    private final int page;
    private final String search;
    private long categoryId;
    private long subCategoryId;

    public TrendingJob(int page, String search, long categoryId, long subCategoryId){
        super();
        jobSerial = instanceCounter.incrementAndGet();
        this.page = page;
        this.search = search;
        this.categoryId = categoryId;
        this.subCategoryId = subCategoryId;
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

            // A null search makes URLEncoder throw, and the outer catch posts the error label.
            String search1 = URLEncoder.encode(search, Charsets.UTF_8.name());
            // Both ids are sent as plain numbers; only the search text is URL-encoded.
            String url = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_CONSUMER_TRENDING + "?page=" + page +"&categoryId="+categoryId+ "&subCategoryId=" + subCategoryId + "&search=" + search1;
            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, settings.getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();
            String result = client.newCall(request).execute().body().string();

            // A null from decrypt posts the error label; the unavailable test runs on the
            // decrypted text, not the raw body.
            result = CryptoUtils.decrypt(result);

            if(result != null) {

                if(!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject object = new JSONObject(result);

                        // Success needs a status equal to AppConstants.SUCCESS, ignoring case;
                        // products are added in array order, and a bad element throws into the
                        // catch below.
                        if (object.has("status") && object.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = object.getString("status");
                            JSONArray jsonArray = object.getJSONArray("data");
                            List<MarketplaceProduct> marketplaceProductList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject eachObject = jsonArray.getJSONObject(i);
                                marketplaceProductList.add(new MarketplaceProduct().fromJson(eachObject));
                            }
                            EventBus.getDefault().post(new FeatureSet(status, marketplaceProductList));

                        } else if (object.has("error") && object.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Refresh the access token and run again, at most once.
                            if(retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun sends a fresh request and repeats the staleness
                                    // check, so it may end silently if a newer job was built
                                    // meanwhile.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new FeatureSet(AppConstants.INVALID_TOKEN, null));
                                }
                            }else EventBus.getDefault().post(new FeatureSet(AppConstants.ERROR, null));
                        } else {
                            EventBus.getDefault().post(new FeatureSet(AppConstants.ERROR, null));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new FeatureSet(AppConstants.ERROR, null));
                    }
                }else EventBus.getDefault().post(new FeatureSet(AppConstants.TEMPORARILY_UNAVAILABLE, null));
            }else  EventBus.getDefault().post(new FeatureSet(AppConstants.ERROR, null));

        }catch (Exception e){
            // Request, encoding and decryption failures end here, also with a null list and no
            // printed stack trace.
            EventBus.getDefault().post(new FeatureSet(AppConstants.ERROR, null));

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
