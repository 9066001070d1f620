/*
 * Fetches records from the GET_USER_JOBS endpoint with an authorized GET that has no parameters,
 * decrypts the reply with CryptoUtils, and posts one NamedItemList event with a status and, on
 * success, ProfileInfo objects built by parse. A newer instance supersedes this one, the decrypted
 * text is checked for the unavailability marker before JSON parsing, and an invalid-token error
 * allows one refresh through refreshAuthToken followed by a nested onRun. Failure events carry a
 * null list rather than an exception.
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
import app.events.NamedItemList;
import app.model.ProfileInfo;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetUserJobsJob extends BaseJob {
    private static final String TAG = "GetUserJobsJob";
    /**
     * Incremented by every constructor, so only the newest instance passes the check in onRun.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final int jobId = sequence.incrementAndGet();
    /**
     * Counts passes through onRun, so the nested pass after a refresh sees 2.
     */
    private int retryCount;

    public GetUserJobsJob() {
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

        // Incremented before the request, so the retryCount < 2 test below allows exactly one
        // refresh.
        retryCount++;

        try {
            String url;

            // Built anew on each pass; timeouts throw and the outer catch posts ERROR.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // Get access token from shared preferences
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE
            );
            SharedPreferences.Editor editor = prefs.edit();

            url = AppConstants.BASE_URL + AppConstants.GET_USER_JOBS;
            // The stored token is sent as the whole header value, and a missing token sends an
            // empty value.
            Request request = new Request.Builder()
                    .addHeader(
                            AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, "")
                    )
                    .get()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            String responseString = response.body().string();
            // The marker test and the JSON parsing below both use the decrypted text, not the raw
            // body.
            String decryptedResponse = CryptoUtils.decrypt(responseString);

            if (decryptedResponse != null) {
                if (!decryptedResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        org.json.JSONObject responseJson = new org.json.JSONObject(decryptedResponse);
                        // Case is ignored here, and the posted status keeps the server's spelling.
                        if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = responseJson.getString("status");
                            // data must be a JSON array; any other value throws and the inner
                            // catch posts ERROR.
                            JSONArray recordArray = responseJson.getJSONArray("data");
                            ArrayList<ProfileInfo> list = new ArrayList<>();
                            for (int t = 0; t < recordArray.length(); t++) {
                                JSONObject object = recordArray.getJSONObject(t);
                                // A record parse cannot read throws, and the whole list is dropped
                                // with ERROR and a null list.
                                ProfileInfo record = new ProfileInfo().parse(object);
                                list.add(record);
                            }
                            EventBus.getDefault().post(new NamedItemList(status, list));
                        } else if (responseJson.has("error")) {
                            String errorString = responseJson.getString("error");
                            if (errorString.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // The first pass refreshes; a nested pass that again gets
                                // INVALID_TOKEN has retryCount 2 and posts ERROR.
                                if (retryCount < 2) {
                                    // Refresh the token and run the request again
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The nested pass posts its own event, so this pass posts
                                        // nothing after it returns.
                                        onRun();
                                    } else {
                                        // A null or failed refresh result is posted as
                                        // INVALID_TOKEN, separate from the generic ERROR.
                                        EventBus.getDefault().post(new NamedItemList(AppConstants.INVALID_TOKEN, null));
                                    }
                                } else {
                                    EventBus.getDefault().post(new NamedItemList(AppConstants.ERROR, null));
                                }
                            } else {
                                EventBus.getDefault().post(new NamedItemList(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NamedItemList(AppConstants.ERROR, null));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new NamedItemList(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new NamedItemList(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new NamedItemList(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Also receives network and decryption exceptions and any from the refresh or nested
            // pass, so onRun never throws an Exception.
            EventBus.getDefault().post(new NamedItemList(AppConstants.ERROR, null));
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
        // onRun catches every Exception, so only other throwables can reach this method.
        return null;
    }
}
