/*
 * Uploads a favourites string supplied by the caller and posts a CountedName on the default
 * EventBus, carrying a status and an integer taken from the reply's data field. onRun returns
 * early unless it is the newest instance. It encrypts the string as the whole request body, POSTs
 * it with the stored token and decrypts the reply. An INVALID_TOKEN error gets one
 * refreshAuthToken call, followed by a recursive onRun if that succeeds. Exceptions post ERROR
 * with 0.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.CountedName;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class SaveFavouritesJob extends BaseJob {

    private static final String TAG = "SaveFavouritesJob";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Raised on each onRun call, including the recursive call after a refresh; it allows only one
     * refresh per instance.
     */
    private int attemptCount;

    /**
     * Passed through unparsed; no JSON wrapper is built around it before encryption.
     */
    private final String favourites;

    public SaveFavouritesJob(String favourites) {
        this.favourites = favourites;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(final int cancelReason, final Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        attemptCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS).build();

            String url = AppConstants.BASE_URL + AppConstants.POST_SAVE_SEND_MONEY_FAVORITES;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            RequestBody requestBody = RequestBody.create(mediaType, CryptoUtils.encrypt(favourites));

            String result = client.newCall(new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(url)
                    .build()
            ).execute().body().string();

            // The reply is encrypted as a whole and is decrypted before the text and JSON checks.
            result = CryptoUtils.decrypt(result);


            // A reply containing TEMPORARILY_UNAVAILABLE posts that status with 0 and returns
            // before parsing.
            if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                EventBus.getDefault().post(new CountedName(AppConstants.TEMPORARILY_UNAVAILABLE,
                        0));
                return;
            }

            JSONObject jObj = new JSONObject(result);
            // Defaults to 0: data 5 gives 5, while absent or JSON null data leaves 0; non-numeric
            // data throws and the catch posts ERROR with 0.
            int responseCode = 0;
            if (jObj.has("data") && !jObj.isNull("data")) {
                responseCode = jObj.getInt("data");
            }

            if (jObj.has("status") && jObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                String status = jObj.getString("status");
                EventBus.getDefault().post(new CountedName(status,
                        responseCode));
            } else if (jObj.has("error") && jObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                // Refresh the token and retry once
                if (attemptCount < 2) {
                    // The first run has attemptCount 1, so it refreshes; the recursive onRun makes
                    // it 2, and a second INVALID_TOKEN posts ERROR instead.
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    if (refreshResult != null) {
                        String resultStatus = refreshResult.getStatus();
                        if (resultStatus.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // The nested run posts the event for this request, re-reading the
                            // access token from preferences.
                            onRun();
                        }
                        else {
                            // A refresh reporting anything but SUCCESS, or returning no result,
                            // posts INVALID_TOKEN with the code read from data.
                            EventBus.getDefault().post(new CountedName(AppConstants.INVALID_TOKEN,
                                    responseCode));
                        }
                    }
                    else {
                        EventBus.getDefault().post(new CountedName(AppConstants.INVALID_TOKEN,
                                responseCode));
                    }
                }
                else {
                    EventBus.getDefault().post(new CountedName(AppConstants.ERROR,
                            responseCode));
                }
            } else {
                EventBus.getDefault().post(new CountedName(AppConstants.ERROR,
                        responseCode));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a timeout, posts ERROR with 0.
            EventBus.getDefault().post(new CountedName(AppConstants.ERROR,
                    0));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable throwable, final int runCount, final int maxRunCount) {
        // Returns null for every throwable; onRun reports each Exception as an event instead of
        // throwing it.
        return null;
    }
}
