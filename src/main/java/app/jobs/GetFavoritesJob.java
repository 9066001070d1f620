/*
 * Fetches one page of saved money-transfer favourites and delivers the raw data array as a sticky
 * EventBus event, so a subscriber that registers after the job finishes still receives it. The
 * legacyResult flag set at construction decides whether every result is wrapped as NamedJsonArray3
 * or JsonArrayRecord. onRun sends a GET with the page number and transfer type list as query
 * parameters, decrypts the reply, and posts the array on success. On an invalid-token reply it
 * refreshes the token once and repeats itself. A temporarily-unavailable reply and other failures
 * caught in onRun are posted as ERROR with a null array.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonArrayRecord;
import app.events.NamedJsonArray3;
import org.greenrobot.eventbus.EventBus;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFavoritesJob extends BaseJob {

    private static final String TAG = "GetFavoritesJob";

    /**
     * Static, so it starts at 0 in each process. While it is 0 the check in onRun lets the job
     * run; otherwise only the newest instance's serial matches.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    private final int serial = counter.incrementAndGet();

    private final String transferTypeList;
    private final int pageNo;
    /**
     * Chooses the event class for every post in onRun. Both branches send the same status and
     * array.
     */
    private final boolean legacyResult;

    /**
     * Counts runs of onRun on this instance, including the repeat after a token refresh, and caps
     * that repeat at one.
     */
    private int attempts;

    public GetFavoritesJob(int pageNo, String transferTypeList, boolean legacyResult) {
        this.pageNo = pageNo;
        this.transferTypeList = transferTypeList;
        this.legacyResult = legacyResult;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does the work.
        if (counter.get() != 0 && this.serial != counter.get()) return;

        attempts++;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            // transferTypeList is appended as given, with no URL encoding, so the caller must pass
            // text that is already valid in a query string. For pageNo 3 and the list A,B the
            // query becomes ?pageNo=3&transferTypeList=A,B.
            String url = AppConstants.BASE_URL + AppConstants.GET_ALL_FAVORITES_FOR_MONEY_TRANSFER + "?pageNo=" + this.pageNo + "&transferTypeList=" + this.transferTypeList;
            Log.d(TAG, "GET_ALL_FAVORITES_FOR_MONEY_TRANSFER url: " + url);
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            String temp = httpClient.newCall(request).execute().body().string();
            // The reply is decrypted before any check. A null result goes to the ERROR post at the
            // end.
            String encryptedResult = CryptoUtils.decrypt(temp);
            Log.d(TAG, "RetrieveSavedPrepaidNumbersWebJob Response: " + encryptedResult);
            if (encryptedResult != null) {
                // A substring test on the decrypted text, before parsing. Here an unavailable
                // server is not given its own status; it is folded into ERROR.
                if (encryptedResult.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    if (legacyResult) {
                        // Sticky posts replace the previous sticky event of the same class, so a
                        // later result overwrites the earlier one for late subscribers.
                        EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.ERROR, null));
                    } else {
                        EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.ERROR, null));
                    }
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(encryptedResult);
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String status = jsonObject.getString("status");
                        // The array is passed on without parsing its entries. getJSONArray throws
                        // if data is missing or is not an array, and the catch then posts ERROR.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        if (legacyResult) {
                            EventBus.getDefault().postSticky(new NamedJsonArray3(status, jsonArray));
                        } else {
                            EventBus.getDefault().postSticky(new JsonArrayRecord(status, jsonArray));
                        }
                        return;
                    } else {
                        if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // attempts is 1 on the first run, which allows a refresh. The repeat
                            // raises it to 2, so a second invalid-token reply is posted as ERROR.
                            if (attempts < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // Token refreshed: repeat the request.
                                    onRun();
                                    // This run posts nothing after the repeat. If the repeat is
                                    // skipped by the serial check because a newer job exists, no
                                    // event is posted at all.
                                    return;
                                } else {
                                    if (legacyResult) {
                                        // A null or failed refresh is reported as INVALID_TOKEN
                                        // rather than ERROR.
                                        EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.INVALID_TOKEN, null));
                                    } else {
                                        EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.INVALID_TOKEN, null));
                                    }
                                }
                            } else {
                                if (legacyResult) {
                                    EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.ERROR, null));
                                } else {
                                    EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.ERROR, null));
                                }
                            }
                        } else {
                            if (legacyResult) {
                                EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.ERROR, null));
                            } else {
                                EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.ERROR, null));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (legacyResult) {
                        EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.ERROR, null));
                    } else {
                        EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.ERROR, null));
                    }
                }
            } else {
                if (legacyResult) {
                    EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.ERROR, null));
                } else {
                    EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.ERROR, null));
                }
            }
        } catch (Exception e) {
            // Network failures and a null response body end here, posted as ERROR without a stack
            // trace.
            if (legacyResult) {
                EventBus.getDefault().postSticky(new NamedJsonArray3(AppConstants.ERROR, null));
            } else {
                EventBus.getDefault().postSticky(new JsonArrayRecord(AppConstants.ERROR, null));
            }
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
