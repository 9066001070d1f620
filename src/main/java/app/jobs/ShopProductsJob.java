/*
 * Searches one shop's products by a text query and posts the matches as a RouteSet on the default
 * EventBus, grouped by category key in the maps dataMapEn, dataMapSi and dataMapTa. onRun
 * URL-encodes the query, fills the shop id into the endpoint path, sends an authorized GET and
 * decrypts the reply with CryptoUtils. Each key of those maps becomes a ShopCategory holding that
 * key's JSON array. Every failure posts a RouteSet with a status and three new empty lists. An
 * invalid-token reply refreshes the token once through the inherited refreshAuthToken and runs
 * again, and the static sequence counter lets only the newest instance send a request.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.cart.ShopCategory;
import app.events.AuthRefreshCompletedEvent;
import app.events.RouteSet;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import com.birbit.android.jobqueue.RetryConstraint;

public class ShopProductsJob extends BaseJob {

    private static final String TAG = "ShopProductsJob";

    /**
     * Compared in onRun with the counter's latest value; a job created before another
     * ShopProductsJob returns without a request or an event.
     */
    private final int id;
    /**
     * Counts runs of this instance, including the nested run after a token refresh.
     */
    private int attempts;
    private static final AtomicInteger sequence = new AtomicInteger(0);

    private final int type;
    private final String query;
    /**
     * Replaces the {shop_id} placeholder in the endpoint path.
     */
    private long shopId;

    public ShopProductsJob(int type, String query, long shopId) {
        id = sequence.incrementAndGet();
        this.type = type;
        this.query = query;
        this.shopId = shopId;

    }


    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does any work
        if (sequence.get() != 0 && id != sequence.get())
            return;

        // The first run gives 1, which allows one refresh; the nested run gives 2, so a repeated
        // invalid-token reply posts ERROR.
        attempts++;

        try {



            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout( 60, TimeUnit.SECONDS)
                    .writeTimeout( 60, TimeUnit.SECONDS)
                    .readTimeout( 60, TimeUnit.SECONDS)
                    .build();
            final SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Encoding turns spaces into '+' and reserved characters into percent escapes, so "red
            // shoes & bags" becomes "red+shoes+%26+bags". A null query throws here, and the outer
            // catch posts ERROR.
            final String encodedQuery = URLEncoder.encode(query, kotlin.text.Charsets.UTF_8.name());
            // replace runs over the whole URL, but the encoded query cannot contain the
            // placeholder because braces are escaped as %7B and %7D. For example, shopId 42 turns
            // {shop_id} into 42.
            final String url = (AppConstants.BASE_URL + AppConstants.GET_SHOP_PRODUCTS + "?search=" + encodedQuery).replace("{shop_id}",""+ shopId);

            final Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            // Blocks until the body has been read; 60-second timeouts bound the connect, write and
            // read phases.
            String encResult = client.newCall(request).execute().body().string();

            String result = CryptoUtils.decrypt(encResult);

            // Only null is rejected here. An empty string fails JSON parsing, and the inner catch
            // posts ERROR.
            if (result != null) {

                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        final JSONObject response = new JSONObject(result);

                        if (response.has("status") && response.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = response.getString("status");
                            JSONObject data = response.getJSONObject("data");

                            ArrayList<ShopCategory> dataMapEn = new ArrayList<ShopCategory>();
                            // dataMapEn is required. If it is missing or JSON null, getJSONObject
                            // throws and ERROR is posted instead of partial results.
                            JSONObject objMapEn = data.getJSONObject("dataMapEn");
                            Iterator<?> keysEn = objMapEn.keys();
                            while (keysEn.hasNext()) {
                                String key = (String) keysEn.next();
                                // A key whose value is not a JSON array makes getJSONArray throw,
                                // which discards every category built so far.
                                ShopCategory shopCategory = new ShopCategory(key, objMapEn.getJSONArray(key));
                                dataMapEn.add(shopCategory);
                            }

                            ArrayList<ShopCategory> dataMapSi = new ArrayList<ShopCategory>();
                            // The other two maps are optional; when absent or null, they stay
                            // empty lists in the event.
                            if (data.has("dataMapSi") && !data.isNull("dataMapSi")) {
                                JSONObject objMapSi = data.getJSONObject("dataMapSi");
                                Iterator<?> keysSi = objMapSi.keys();
                                while (keysSi.hasNext()) {
                                    String key = (String) keysSi.next();
                                    ShopCategory shopCategory = new ShopCategory(key, objMapSi.getJSONArray(key));
                                    dataMapSi.add(shopCategory);
                                }
                            }

                            ArrayList<ShopCategory> dataMapTa = new ArrayList<ShopCategory>();
                            if (data.has("dataMapTa") && !data.isNull("dataMapTa")) {
                                JSONObject objMapTa = data.getJSONObject("dataMapTa");
                                Iterator<?> keysTa = objMapTa.keys();
                                while (keysTa.hasNext()) {
                                    String key = (String) keysTa.next();
                                    ShopCategory shopCategory = new ShopCategory(key, objMapTa.getJSONArray(key));
                                    dataMapTa.add(shopCategory);
                                }
                            }

                            // Success carries the status text as received, after the
                            // case-insensitive comparison above.
                            EventBus.getDefault().post(new RouteSet(status, dataMapEn, dataMapSi, dataMapTa));

                        } else if (response.has("error") && response.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Refresh the token and retry once
                            if (attempts < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if ((refreshResult != null) && (refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))) {
                                    // The nested run sends the request again with the refreshed
                                    // token and posts its own RouteSet.
                                    onRun();
                                } else {
                                    // Failure events use new empty lists rather than null, so a
                                    // subscriber can read the lists without null checks.
                                    EventBus.getDefault().post(new RouteSet(AppConstants.INVALID_TOKEN, new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>()));
                                }
                            } else {
                                EventBus.getDefault().post(new RouteSet(AppConstants.ERROR, new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>()));
                            }

                        } else {
                            EventBus.getDefault().post(new RouteSet(AppConstants.ERROR, new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>()));

                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EventBus.getDefault().post(new RouteSet(AppConstants.ERROR, new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>()));

                    }

                } else {
                    // The unavailable marker, found anywhere in the text, is forwarded as its own
                    // status.
                    EventBus.getDefault().post(new RouteSet(AppConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>()));
                }

            } else {
                EventBus.getDefault().post(new RouteSet(AppConstants.ERROR, new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>()));
            }


        } catch (Exception e) {
            // Network errors, timeouts and encoding failures land here, and no stack trace is
            // printed.
            EventBus.getDefault().post(new RouteSet(AppConstants.ERROR, new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>(), new ArrayList<ShopCategory>()));

        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so request and parsing errors never reach this
        // hook.
        return null;
    }


}
