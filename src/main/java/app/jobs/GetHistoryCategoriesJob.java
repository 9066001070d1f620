/*
 * Fetches records from the GET_HISTORY_CATEGORIES endpoint with an authorized GET, decrypts the
 * reply with CryptoUtils, and posts one MTermList event with a TransactionCategory list and a
 * status. Each JSON record in data becomes a category through fromJson. Unlike the other jobs
 * here, a present status field is decided on its own: a non-success status posts ERROR without
 * looking at any error field, and only a body with no status reaches the invalid-token refresh.
 * The refresh path calls onRun again at most once, and a newer job of this class makes this one
 * return without posting.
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
import app.events.MTermList;
import app.model.TransactionCategory;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetHistoryCategoriesJob extends BaseJob {
    private static final String TAG = "GetHistoryCategoriesJob";
    /**
     * Incremented by every constructor, so only the newest instance passes the check in onRun.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final int jobId = sequence.incrementAndGet();
    /**
     * Reassigned on every pass, including the nested pass after a refresh.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private int retryCount;

    public GetHistoryCategoriesJob() {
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

        // The pass after a refresh sees 2, which stops a second refresh below.
        retryCount++;

        try {
            String url;

            // A new client with 60-second timeouts is built on each pass; a timeout is reported as
            // ERROR by the outer catch.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // Get access token from shared preferences
            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            editor = prefs.edit();

            // Payload is built but not sent with the GET request
            JSONObject requestObject = new JSONObject();
            requestObject.put("deviceUuid", CryptoUtils.encrypt(prefs.getString(AppConstants.DEVICE_ID, "")));
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            url = AppConstants.BASE_URL + AppConstants.GET_HISTORY_CATEGORIES;

            Request request = new Request.Builder()
                    .addHeader(
                            AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, "")
                    )
                    .get()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            String responseString = response.body().string();
            // The marker test and the JSON parsing below both work on the decrypted text, not on
            // the raw body.
            String decryptedResponse = CryptoUtils.decrypt(responseString);

            // Declared before parsing so every event inside the try carries this same list: filled
            // on success and never null.
            ArrayList<TransactionCategory> list = new ArrayList<>();
            if (decryptedResponse != null) {
                if (!decryptedResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        org.json.JSONObject responseJson = new org.json.JSONObject(decryptedResponse);

                        // When status exists, the error branch below is skipped even if an error
                        // field is present.
                        if (responseJson.has("status")) {
                            String status = responseJson.getString("status");
                            if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // data must be a JSON array; any other value throws and is posted
                                // as ERROR.
                                JSONArray recordArray = responseJson.getJSONArray("data");
                                for (int t = 0; t < recordArray.length(); t++) {
                                    JSONObject object = recordArray.getJSONObject(t);
                                    // A record fromJson cannot read throws and ends the loop, so
                                    // the catch below decides the event.
                                    TransactionCategory category = new TransactionCategory().fromJson(object);
                                    list.add(category);
                                }
                                EventBus.getDefault().post(new MTermList(list, AppConstants.SUCCESS));
                            } else {
                                EventBus.getDefault().post(new MTermList(list, AppConstants.ERROR));
                            }
                        } else if (responseJson.has("error")) {
                            String errorString = responseJson.getString("error");
                            if (errorString.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // First pass refreshes; a nested pass that gets INVALID_TOKEN
                                // again has retryCount 2 and posts ERROR.
                                if (retryCount < 2) {
                                    // Refresh the token and run the request again
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The nested pass posts its own event, so this pass posts
                                        // nothing after it.
                                        onRun();
                                    } else {
                                        // A null or unsuccessful refresh result is posted as
                                        // INVALID_TOKEN, separate from the generic ERROR.
                                        EventBus.getDefault().post(new MTermList(list, AppConstants.INVALID_TOKEN));
                                    }
                                } else {
                                    EventBus.getDefault().post(new MTermList(list, AppConstants.ERROR));
                                }
                            } else {
                                EventBus.getDefault().post(new MTermList(list, AppConstants.ERROR));
                            }
                        } else {
                            EventBus.getDefault().post(new MTermList(list, AppConstants.ERROR));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // list may already hold records parsed before the exception, so this ERROR
                        // event can carry a partial list.
                        EventBus.getDefault().post(new MTermList(list, AppConstants.ERROR));
                    }

                } else {
                    EventBus.getDefault().post(new MTermList(list, AppConstants.TEMPORARILY_UNAVAILABLE));
                }
            } else {
                // A null decryption result is reported as ERROR, while a reply containing the
                // marker is reported as TEMPORARILY_UNAVAILABLE.
                EventBus.getDefault().post(new MTermList(list, AppConstants.ERROR));
            }
        } catch (Exception e) {
            // list is out of scope here, so a fresh empty list is posted; this catch also receives
            // network and timeout failures and anything thrown while decrypting.
            EventBus.getDefault().post(new MTermList(new ArrayList<TransactionCategory>(), AppConstants.ERROR));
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
