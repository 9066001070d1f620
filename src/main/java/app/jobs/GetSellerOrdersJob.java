/*
 * Retrieves one page of orders filtered by a search text from the POST_MARKETPLACE_SELLER_ORDERS
 * endpoint, decrypts the reply with CryptoUtils, and posts one NamedEntryList event whose list
 * holds Order objects on success. The request is an authorized GET with page and search in the
 * query string, and the reply's status, error and data fields decide the posted status. An
 * invalid-token error leads to one refresh and a nested onRun, limited by retryCount, while a
 * newer job of this class makes this one return without posting. Failure events always carry a new
 * empty list, never null.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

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
import app.events.NamedEntryList;
import app.cart.Order;
import app.events.AuthRefreshCompletedEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetSellerOrdersJob extends BaseJob {
    private static final String TAG = "GetSellerOrdersJob";
    /**
     * Incremented by each constructor, so a new search or page supersedes any older pending job.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final int jobId = sequence.incrementAndGet();
    /**
     * Fixed at construction and placed in the query string of every pass, including the nested
     * one.
     */
    private final int page;
    private final String search;
    private int retryCount;

    public GetSellerOrdersJob(int page, String search) {
        this.page = page;
        this.search = search;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (this.sequence.get() != 0 && jobId != this.sequence.get()) {
            return;
        }

        // The first pass sees 1 and the nested pass 2, which limits the refresh below to one.
        retryCount++;

        try {
            // Built anew on each pass; timeouts throw and are posted as ERROR by the outer catch.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // Get access token from shared preferences
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE
            );

            // The page number is appended unchanged and the search text encoded, for example page 2
            // with an empty search gives "?page=2&search=".
            String url = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_SELLER_ORDERS + "?page=" + page
                    + "&search=" + URLEncoder.encode(search, "UTF-8");
            // A null search makes URLEncoder.encode throw before this request is built, which the
            // outer catch posts as ERROR.
            Request request = new Request.Builder()
                    .addHeader(
                            AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, "")
                    )
                    .get()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            String responseString = response.body().string();
            // The marker test and the JSON parsing below both work on the decrypted text.
            String decryptedResponse = CryptoUtils.decrypt(responseString);

            if (decryptedResponse != null) {
                // The marker is matched anywhere in the text, before any parsing.
                if (!decryptedResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        org.json.JSONObject responseJson = new org.json.JSONObject(decryptedResponse);
                        // Case is ignored here, and the posted status keeps the server's spelling.
                        if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = responseJson.getString("status");
                            // data must be a JSON array; any other value throws and the inner
                            // catch posts ERROR.
                            JSONArray recordArray = responseJson.getJSONArray("data");
                            ArrayList<Order> list = new ArrayList<>();
                            for (int t = 0; t < recordArray.length(); t++) {
                                JSONObject object = recordArray.getJSONObject(t);
                                // An order fromJson cannot read throws, and the whole page is
                                // dropped with an empty list instead of skipping that order.
                                Order order = new Order().fromJson(object);
                                list.add(order);
                            }
                            EventBus.getDefault().post(new NamedEntryList(status, list));
                        } else if (responseJson.has("error")) {
                            String errorString = responseJson.getString("error");
                            if (errorString.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // The first pass refreshes; if the nested pass gets INVALID_TOKEN
                                // again it has retryCount 2 and posts ERROR.
                                if (retryCount < 2) {
                                    // Refresh the token and run the request again
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The nested pass posts its own event, so nothing more is
                                        // posted from this pass.
                                        onRun();
                                    } else {
                                        // A null or failed refresh result is posted as
                                        // INVALID_TOKEN, separate from the generic ERROR.
                                        EventBus.getDefault().post(new NamedEntryList(AppConstants.INVALID_TOKEN, new ArrayList<Order>()));
                                    }
                                } else {
                                    EventBus.getDefault().post(new NamedEntryList(AppConstants.ERROR, new ArrayList<Order>()));
                                }
                            } else {
                                EventBus.getDefault().post(new NamedEntryList(AppConstants.ERROR, new ArrayList<Order>()));
                            }
                        } else {
                            EventBus.getDefault().post(new NamedEntryList(AppConstants.ERROR, new ArrayList<Order>()));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new NamedEntryList(AppConstants.ERROR, new ArrayList<Order>()));
                    }

                } else {
                    EventBus.getDefault().post(new NamedEntryList(AppConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<Order>()));
                }
            } else {
                EventBus.getDefault().post(new NamedEntryList(AppConstants.ERROR, new ArrayList<Order>()));
            }
        } catch (Exception e) {
            // Also receives network failures, decryption exceptions and exceptions from the
            // refresh or nested pass, so onRun never throws an Exception.
            EventBus.getDefault().post(new NamedEntryList(AppConstants.ERROR, new ArrayList<Order>()));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(
            Throwable throwable,
            int runCount,
            int maxRunCount
    ) {
        // onRun catches every Exception, so only other throwables reach this method.
        return null;
    }
}
