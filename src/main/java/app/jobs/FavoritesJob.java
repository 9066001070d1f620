/*
 * Fetches one page of saved bill favorites with a GET whose query carries the page number and
 * product-type list, decrypts the reply and publishes the result as a sticky EventBus event. The
 * isSingleResult flag picks the event class: NamedJsonArray3 when true, JsonArrayRecord otherwise,
 * each holding a status string and the data array or null. An invalid-token reply calls
 * refreshAuthToken and reruns onRun once, bounded by the attempts field. Failures caught as
 * Exception end in an ERROR event, and only the newest instance sends.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonArrayRecord;
import app.events.NamedJsonArray3;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesJob extends BaseJob {

    private static final String TAG = "FavoritesJob";

    /**
     * Static per class, so after construction it holds the id of the newest FavoritesJob only.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int pageNo;
    private final String productTypeList;
    private final int jobId;
    private final boolean isSingleResult;
    /**
     * This counts runs of onRun(), including the recursive rerun after a token refresh, and caps that
     * rerun at one.
     */
    private int attempts;

    /**
     * pageNo and productTypeList go into the query string; isSingleResult only chooses which event
     * class is posted.
     */
    public FavoritesJob(int pageNo, String productTypeList, boolean isSingleResult) {

        this.jobId = instanceCounter.incrementAndGet();
        this.pageNo = pageNo;
        this.productTypeList = productTypeList;
        this.isSingleResult = isSingleResult;
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type does any work.
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            // A superseded job posts no event at all; the same check runs again on the recursive
            // call after a token refresh.
            return;
        }

        attempts++;

        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // Example: pageNo 2 and productTypeList "A,B" append "?pageNo=2&productTypeList=A,B"
            // to the endpoint; the values are concatenated as given.
            String url = AppConstants.BASE_URL + AppConstants.GET_ALL_FAVORITES_FOR_BILLS + "?pageNo=" + this.pageNo + "&productTypeList=" + productTypeList;
            Log.d(TAG, "GET_ALL_FAVORITES_FOR_BILLS url: " + url);

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // GET with no body; the stored access token, or an empty string if none is stored,
            // goes in the header.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String strResponse = client.newCall(request).execute().body().string();
            // Both checks below run on the decrypted text, and a null result posts ERROR.
            strResponse = CryptoUtils.decrypt(strResponse);
            Log.d(TAG, "GET_ALL_FAVORITES_FOR_BILLS Response: " + strResponse);

            if (strResponse != null) {

                if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject mainJsonObject = new JSONObject(strResponse);

                        // Status is compared case-insensitively; on success "data" must be a JSON
                        // array, or getJSONArray throws and the catch posts ERROR.
                        if (mainJsonObject.has("status") && mainJsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = mainJsonObject.getString("status");
                            JSONArray dataArray = mainJsonObject.getJSONArray("data");

                            if (this.isSingleResult) {

                                // postSticky keeps the latest event of this class in EventBus, so
                                // a subscriber that registers later still receives it.
                                EventBus.getDefault().postSticky(new NamedJsonArray3(status, dataArray));
                            } else {

                                EventBus.getDefault().postSticky(new JsonArrayRecord(status, dataArray));
                            }

                        } else if (mainJsonObject.has("error") && mainJsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // Expired token: refresh it and run the request again, at most once.
                            if (attempts < 2) {

                                // Trace: the first run sets attempts to 1, so an invalid token
                                // leads here; after a successful refresh onRun runs with attempts
                                // 2, and a second invalid token then fails this test and posts
                                // ERROR.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                // A null result or any non-success status counts as a failed
                                // refresh and posts INVALID_TOKEN rather than ERROR.
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                                    // The nested call repeats the guard, request and parsing with
                                    // whatever token is now stored, catches its own exceptions and
                                    // posts its own event.
                                    onRun();

                                } else {

                                    if (this.isSingleResult) {

                                        EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.INVALID_TOKEN, null));
                                    } else {

                                        EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.INVALID_TOKEN, null));
                                    }
                                }
                            } else {

                                if (this.isSingleResult) {

                                    EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.ERROR, null));
                                } else {

                                    EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.ERROR, null));
                                }
                            }
                        } else {

                            // Any reply whose status is not success and whose error is not the
                            // invalid-token marker ends here.
                            if (this.isSingleResult) {

                                EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.ERROR, null));
                            } else {

                                EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.ERROR, null));
                            }
                        }

                    } catch (Exception e) {
                        // Parse failures, missing keys and exceptions thrown by the refresh all
                        // post ERROR with a null array.
                        e.printStackTrace();
                        if (this.isSingleResult) {

                            EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.ERROR, null));
                        } else {

                            EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.ERROR, null));
                        }
                    }
                } else {

                    // A reply containing the temporarily-unavailable marker is reported as plain
                    // ERROR.
                    if (this.isSingleResult) {

                        EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.ERROR, null));
                    } else {

                        EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.ERROR, null));
                    }
                }
            } else {

                if (this.isSingleResult) {

                    EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.ERROR, null));
                } else {

                    EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.ERROR, null));
                }
            }

        } catch (Exception e) {

            // Network and I/O failures land here and post ERROR without logging the exception.
            if (this.isSingleResult) {

                EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.ERROR, null));
            } else {

                EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.ERROR, null));
            }
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
