/*
 * Fetches one page of favourites from the server and hands the outcome to subscribers as a sticky
 * EventBus event. onRun builds JSON parameters from the page number, record count, type and search
 * text. It sends them encrypted, with the stored access token, then decrypts the reply and posts
 * either the server's status with its "data" array or an error status with null data. The
 * useSecondaryModel flag picks which of two event classes carries the result, and each outcome of
 * a run that passes the newest-instance check is posted on that class. An invalid-token reply
 * triggers one token refresh followed by a re-run.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonArrayItem;
import app.events.NamedJsonArray;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

public class GetAllFavouritesJob extends BaseJob {
    private static final String TAG = "GetAllFavouritesJob";
    /**
     * Shared by all instances of this class. Each construction increments it, so it holds the
     * serial of the most recently built instance.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Counts onRun calls on this instance, including the re-run made after a token refresh.
     */
    private int retryCount;
    private final String search;
    private final int noOfRecords, type, pageNo;
    /**
     * Captured at construction and compared with instanceCounter in onRun to tell whether a newer
     * job of this class exists.
     */
    private final int serial = instanceCounter.incrementAndGet();
    private final boolean useSecondaryModel;

    /**
     * useSecondaryModel only selects the event class that is posted; the other arguments go into
     * the request body as given.
     */
    public GetAllFavouritesJob(int pageNo, int type, String search, final boolean useSecondaryModel, int noOfRecords) {
        this.pageNo = pageNo;
        this.search = search;
        this.type = type;
        this.useSecondaryModel = useSecondaryModel;
        this.noOfRecords = noOfRecords;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does any work
        if (instanceCounter.get() != 0 && serial != instanceCounter.get()) return;
        // Incremented before any network work, so the recursive re-run below sees a higher count
        // than this run.
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.GET_ALL_FAVOURITES;
            Log.d(TAG, "GET_ALL_FAVOURITES url: " + url);

            // The Authorization header value is read from these preferences; if no token is
            // stored, the header is sent with an empty value.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject params = new JSONObject();
            params.put("pageNo", pageNo);
            params.put("noOfRecords", noOfRecords);
            params.put("type", type);
            params.put("search", search);
            Log.d(TAG, "params: " + params);

            // The body is the encrypted text of the JSON parameters, so it is labelled as plain
            // text rather than JSON.
            final MediaType JSON = MediaType.parse("text/plain; charset=utf-8");

            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(params.toString()));
            Response response = client.newCall(
                    new Request.Builder()
                            .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                            .post(body)
                            .url(url)
                            .build()
            ).execute();
            // execute() blocks this job thread until the reply arrives or a timeout throws; the
            // outer catch turns a throw into an ERROR event.
            String encResult = response.body().string();
            // The reply is decrypted before any parsing, and a null result is reported as ERROR
            // further down.
            String result = CryptoUtils.decrypt(encResult);
            Log.d(TAG, "GET_ALL_FAVOURITES encResult: " + encResult);
            Log.d(TAG, "GET_ALL_FAVOURITES Response: " + result);

            if (result != null) {
                // A reply containing the temporarily-unavailable marker anywhere in its text is
                // reported as a plain ERROR here and is not parsed.
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Status is matched ignoring case, and the server's own status string, not
                        // the constant, is what gets posted.
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");
                            JSONArray items = jsonObject.getJSONArray("data");
                            // Sticky posting keeps the last event of each class, so a subscriber
                            // that registers after the job finishes still receives it.
                            if (useSecondaryModel) {
                                EventBus.getDefault().postSticky(new JsonArrayItem(status, items));
                            } else {
                                EventBus.getDefault().postSticky(new NamedJsonArray(status, items));
                            }
                        } else {
                            if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // Refresh the token once and run again
                                if (retryCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The re-run repeats the whole request with the refreshed
                                        // token and posts its own event, so this run returns
                                        // without posting.
                                        onRun();
                                        return;
                                    }
                                    // The refresh returned null or a non-success status, so
                                    // subscribers get INVALID_TOKEN with no data.
                                    if (useSecondaryModel) {
                                        EventBus.getDefault().postSticky(new JsonArrayItem(AppConstants.INVALID_TOKEN, null));
                                    } else {
                                        EventBus.getDefault().postSticky(new NamedJsonArray(AppConstants.INVALID_TOKEN, null));
                                    }
                                } else {
                                    if (useSecondaryModel) {
                                        EventBus.getDefault().postSticky(new JsonArrayItem(AppConstants.ERROR, null));
                                    } else {
                                        EventBus.getDefault().postSticky(new NamedJsonArray(AppConstants.ERROR, null));
                                    }
                                }
                            } else {
                                if (useSecondaryModel) {
                                    EventBus.getDefault().postSticky(new JsonArrayItem(AppConstants.ERROR, null));
                                } else {
                                    EventBus.getDefault().postSticky(new NamedJsonArray(AppConstants.ERROR, null));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (useSecondaryModel) {
                            EventBus.getDefault().postSticky(new JsonArrayItem(AppConstants.ERROR, null));
                        } else {
                            EventBus.getDefault().postSticky(new NamedJsonArray(AppConstants.ERROR, null));
                        }
                    }
                } else {
                    if (useSecondaryModel) {
                        EventBus.getDefault().postSticky(new JsonArrayItem(AppConstants.ERROR, null));
                    } else {
                        EventBus.getDefault().postSticky(new NamedJsonArray(AppConstants.ERROR, null));
                    }
                }
            } else {
                if (useSecondaryModel) {
                    EventBus.getDefault().postSticky(new JsonArrayItem(AppConstants.ERROR, null));
                } else {
                    EventBus.getDefault().postSticky(new NamedJsonArray(AppConstants.ERROR, null));
                }
            }
        } catch (Exception e) {
            if (useSecondaryModel) {
                EventBus.getDefault().postSticky(new JsonArrayItem(AppConstants.ERROR, null));
            } else {
                EventBus.getDefault().postSticky(new NamedJsonArray(AppConstants.ERROR, null));
            }
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returns null without inspecting the throwable; onRun already turns its own Exceptions
        // into ERROR events.
        return null;
    }
}
