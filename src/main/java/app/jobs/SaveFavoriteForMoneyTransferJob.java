/*
 * Saves a money-transfer favorite by POSTing a caller-supplied request string, encrypted, with the
 * stored access token. It reports the result as a CountedName event holding a status and an
 * integer from the reply's data field. Only the newest instance runs, checked through a class-wide
 * serial counter. On an invalid-token reply it refreshes the token through refreshAuthToken and
 * calls onRun again at most once. Any exception becomes ERROR with 0.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.CountedName;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

public class SaveFavoriteForMoneyTransferJob extends BaseJob {
    private static final String TAG = "SaveFavoriteForMoneyTransferJob";

    private final String requestBody;

    private int runCount;
    private final int serial;
    private final static AtomicInteger instanceSequence = new AtomicInteger(0);

    /**
     * requestBody is sent as given after encryption; this class neither builds nor inspects it.
     */
    public SaveFavoriteForMoneyTransferJob(String requestBody) {
        this.requestBody = requestBody;

        this.serial = instanceSequence.incrementAndGet();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if(instanceSequence.get() != 0 && serial != instanceSequence.get())
            return;
        runCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = BASE_URL + POST_SAVE_FAVORITE_FOR_MONEY_TRANSFER;
            SharedPreferences mySharedPref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String authToken = mySharedPref.getString(ACCESS_TOKEN, "");

            String MEDIA_TYPE = "text/plain; charset=utf-8";
            RequestBody body = RequestBody.create(MediaType.parse(MEDIA_TYPE), CryptoUtils.encrypt(requestBody));


            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, authToken)
                    .post(body)
                    .url(url)
                    .build();


            Response response = client.newCall(request).execute();
            String json = response.body().string();
            String decryptJson = CryptoUtils.decrypt(json);
            // A null decrypt result throws at contains, and the catch posts ERROR with 0. A reply
            // mentioning TEMPORARILY_UNAVAILABLE posts that constant as the status.
            if (decryptJson.contains(TEMPORARILY_UNAVAILABLE)) {
                CountedName errorEvent = new CountedName(TEMPORARILY_UNAVAILABLE, 0);
                EventBus.getDefault().post(errorEvent);
            } else {
                JSONObject mJsonObject = new JSONObject(decryptJson);

                // data is read before the status is checked, so the same integer goes out with
                // success and error events alike. A data value that getInt cannot convert throws
                // and ends as ERROR with 0.
                int data = 0;
                if (mJsonObject.has("data") && !mJsonObject.isNull("data")) {
                    data = mJsonObject.getInt("data");
                } else {
                    data = 0;
                }


                if (mJsonObject.has("status") && mJsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                    // The event status is the server's own status text, which may differ in case
                    // from SUCCESS.
                    String message = mJsonObject.getString("status");
                    CountedName successfulEvent = new CountedName(message, data);
                    EventBus.getDefault().post(successfulEvent);

                    return;
                }else if(mJsonObject.has("error") && mJsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)){

                    // The first pass has runCount 1, allowing one refresh. The nested onRun raises
                    // it to 2, so a second invalid-token reply posts ERROR.
                    if(runCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                            // The nested call posts its own event. If a newer job now exists, it
                            // returns before doing anything and none is posted.
                            onRun();
                        } else {
                            CountedName errorEvent = new CountedName(INVALID_TOKEN, data);
                            EventBus.getDefault().post(errorEvent);
                        }
                    }else{
                        CountedName errorEvent = new CountedName(ERROR, data);
                        EventBus.getDefault().post(errorEvent);
                    }

                } else {
                    CountedName errorEvent = new CountedName(ERROR, data);
                    EventBus.getDefault().post(errorEvent);
                    return;
                }
            }
        } catch (Exception e) {
            // This job has no separate timeout branch, so a SocketTimeoutException also ends here
            // as ERROR with 0.
            e.printStackTrace();

            CountedName errorEvent = new CountedName(ERROR, 0);
            EventBus.getDefault().post(errorEvent);


        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Only throwables outside Exception can leave onRun, because its body catches Exception.
        return null;
    }
}
