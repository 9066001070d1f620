/*
 * Sends an encrypted check request for one account number and transfer type to the favorites
 * endpoint, then reports the outcome as a NameHolder event on the default EventBus. onRun builds
 * the JSON payload, encrypts it, posts it with the stored access token, decrypts the reply and
 * maps it to one status string. An invalid-token reply triggers one token refresh through the base
 * class and a recursive onRun, and the attempts field limits this to a single retry.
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
import app.events.NameHolder;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class CheckMoneyTransferFavoritesJob extends BaseJob {

    private static final String TAG = "CheckMoneyTransferFavoritesJob";

    private final String accountNumber;
    private final int transferType;



    /**
     * Shared by every instance of this class, and each constructor takes the next value, so the
     * most recently created job holds the highest id.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    private final int jobId = idCounter.incrementAndGet();
    /**
     * Counts onRun calls on this instance, including the recursive call made after a token
     * refresh.
     */
    private int attempts;

    public CheckMoneyTransferFavoritesJob(String strAccountNumber, int transferType) {
        accountNumber = strAccountNumber;
        this.transferType = transferType;

    }

    @Override
    protected void onCancel(int it, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind is run
        if (idCounter.get() != 0 && this.jobId != idCounter.get()) {
            // An older job ends here without posting any event. For example, if jobs 1 and 2 are
            // created back to back, the counter reads 2 and only job 2 sends a request.
            return;
        }

        attempts++;
        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            RequestBody body;
            String postURL = AppConstants.BASE_URL + AppConstants.POST_CHECK_MONEY_TRANSFER_FAVORITES;


            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject msg = new JSONObject();
            msg.put("accountNumber", accountNumber);

            msg.put("transferType", transferType);


            // The whole JSON text is encrypted into one string and sent as plain text, and the
            // reply is expected in the same encrypted form for CryptoUtils.decrypt.
            body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), CryptoUtils.encrypt(msg.toString()));

            // An empty string is sent as the header value when no access token is stored.
            Request.Builder httpRequestBuilder = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(postURL);
            // Blocks the job thread until the whole body is read or a 60-second limit passes. A
            // timeout or a null body throws, and the catch then posts ERROR.
            String encryptedResult = httpClient.newCall(httpRequestBuilder.build()).execute().body().string();
            String result = CryptoUtils.decrypt(encryptedResult);




            // The marker is searched for in the raw decrypted text before any JSON parsing, so a
            // match anywhere in the reply posts TEMPORARILY_UNAVAILABLE.
            if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject mainObject = new JSONObject(result);
                if (mainObject.has("status") && mainObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // Posts the server's own spelling of the status, which matched SUCCESS only
                    // when case is ignored.
                    String status = mainObject.getString("status");
                    EventBus.getDefault().post(new NameHolder(status));
                } else if (mainObject.has("error") && mainObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // Retry once after the token has been refreshed
                    if (attempts < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // attempts is already 1 here, so the nested run raises it to 2, and a
                            // second invalid-token reply then posts ERROR instead of refreshing
                            // again.
                            onRun();
                        }else
                            EventBus.getDefault().post(new NameHolder(AppConstants.INVALID_TOKEN));

                    }
                    else
                        EventBus.getDefault().post(new NameHolder(AppConstants.ERROR));

                } else
                    EventBus.getDefault().post(new NameHolder(AppConstants.ERROR));
            } else
                EventBus.getDefault().post(new NameHolder(AppConstants.TEMPORARILY_UNAVAILABLE));

        } catch (Exception ex) {
            ex.printStackTrace();
            // JSON parse failures, network errors and decryption errors all end here, so
            // subscribers see one ERROR status for every one of them.
            EventBus.getDefault().post(new NameHolder(AppConstants.ERROR));
        }
    }
}
