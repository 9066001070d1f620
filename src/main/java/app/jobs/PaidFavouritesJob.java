/*
 * Sends an account number, with transfer type 0, to the server as a background job and reports the
 * result as a NamedToken on the EventBus. Only the instance holding the newest ticket from the
 * shared counter runs. onRun posts the encrypted JSON and decrypts the reply. It then posts one of
 * four tokens: success, the unavailable marker, INVALID_TOKEN or ERROR. On an invalid token it
 * refreshes the token once and calls itself again, and runCount prevents a second refresh.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedToken;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PaidFavouritesJob extends BaseJob {

    private static final String TAG = "PaidFavouritesJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int ticket;
    private final String accountNumber;
    /**
     * Counts onRun calls on this instance, including the rerun after a token refresh; a refresh
     * happens only while this is below 2.
     */
    private int runCount;



    public PaidFavouritesJob(final String accountNumber) {
        super();
        this.ticket = instanceCounter.incrementAndGet();
        this.accountNumber = accountNumber;

    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // A newer instance makes this run return silently, and that includes a rerun after a token
        // refresh.
        if (instanceCounter.get() != 0 && ticket != instanceCounter.get()) {
            return;
        }

        runCount++;

        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_VALIDATE_GET_PAID_FAVOURITES;

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject json = new JSONObject();
            // Only the whole JSON string is encrypted; the account number is placed in it as
            // given.
            json.put("accountNumber", accountNumber);
            json.put("transferType", 0);


            final MediaType JSON = MediaType.get("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(json.toString()));
            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // If decrypt returns null, the contains call below throws and the catch posts ERROR.
            String result = CryptoUtils.decrypt(httpClient.newCall(httpRequest)
                    .execute()
                    .body()
                    .string());

            // Checked on the raw text before parsing, so the marker anywhere in the reply is
            // posted as the token.
            if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new NamedToken(AppConstants.TEMPORARILY_UNAVAILABLE));

            } else {
                JSONObject object = new JSONObject(result);

                // Only the status field travels in the event; the other fields of a successful
                // reply are not read.
                if (object.has("status") && object.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    final String status = object.getString("status");
                    EventBus.getDefault().post(new NamedToken(status));
                }
                //invalid token
                else if (object.has("error") && object.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                    //retry with a refreshed token only once
                    if (runCount < 2) {
                        // On the first run runCount is 1, so the token is refreshed and onRun runs
                        // again with runCount 2; an invalid token on that run posts ERROR.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            //retry with the refreshed token
                            this.onRun();
                            // Returning stops this run from posting after the rerun has posted its
                            // own event.
                            return;
                        } else {
                            //can't do anything more here, show invalid token
                            EventBus.getDefault().post(new NamedToken(AppConstants.INVALID_TOKEN));
                        }
                    } else {
                        EventBus.getDefault().post(new NamedToken(AppConstants.ERROR));
                    }
                } else {
                    EventBus.getDefault().post(new NamedToken(AppConstants.ERROR));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Network failures, timeouts and parse errors all end here as ERROR.
            EventBus.getDefault().post(new NamedToken(AppConstants.ERROR));
        }
    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        // Supplies no retry constraint for any throwable.
        return null;
    }
}
