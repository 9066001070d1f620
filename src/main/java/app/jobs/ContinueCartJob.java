package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.TextPair2;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

/**
 * Posts a continue request for an updated marketplace cart and reports the outcome as a TextPair2
 * status and text.
 */
public class ContinueCartJob extends BaseJob {

    private static final String TAG = "ContinueCartJob";
    /**
     * A static counter shared across instances; a job whose id is no longer the latest returns at
     * once without posting anything.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId;

    /**
     * Becomes 2 on the run after a token refresh, which limits refreshing to once per job.
     */
    private int retryCount;
    private final long cartId;


    public ContinueCartJob(long cartId) {
        super();
        this.jobId = jobCounter.incrementAndGet();
        this.cartId = cartId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type does any work
        if (jobCounter.get() != 0 && jobId != jobCounter.get()) {
            return;
        }
        retryCount++;

        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            pref.getString(AppConstants.DEVICE_ID, "");

            MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

            String url = AppConstants.BASE_URL+ AppConstants.GET_MARKETPLACE_CONSUMER_CONTINUE_WITH_UPDATED_CART;
            // The id replaces the "{cart_id}" placeholder in the path, e.g. 15 gives ".../15/..."
            // wherever the template holds it.
            url = url.replace("{cart_id}", cartId + "");
            JSONObject js = new JSONObject();

            String data = js.toString();
            String temp = CryptoUtils.encrypt(data);

            RequestBody body = RequestBody.create(TEXT, temp);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,pref.getString(AppConstants.ACCESS_TOKEN,""))
                    .post(body)
                    .url(url)
                    .build();

            String responseData = client.newCall(request).execute().body().string();
            String jsondata = CryptoUtils.decrypt(responseData);

            // An empty decrypted body is treated like null, since it cannot be parsed as JSON.
            if (jsondata == null || jsondata.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new TextPair2(AppConstants.ERROR, ""));
                return;
            } else if (jsondata.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TextPair2(AppConstants.ERROR, ""));
            } else {

                try {

                    JSONObject jsonObject = new JSONObject(jsondata);

                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        EventBus.getDefault().post(new TextPair2(AppConstants.SUCCESS, ""));
                    } else if (jsonObject.has("message") && jsonObject.getString("message") != null) {
                        EventBus.getDefault().post(new TextPair2(AppConstants.ERROR, ""));
                    } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                        if (retryCount < 2) {
                            // first attempt to refresh authorization token
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                onRun(); // function recursion.
                                return;
                            } else {
                                EventBus.getDefault().post(new TextPair2(AppConstants.INVALID_TOKEN, ""));
                            }
                        } else {
                            // have already tried to refresh auth token
                            EventBus.getDefault().post(new TextPair2(AppConstants.ERROR, ""));
                        }

                    } else if (jsonObject.has("data") && !jsonObject.isNull("data")) {

                        EventBus.getDefault().post(new TextPair2(AppConstants.FAILED,jsonObject.getString("data")));

                    } else {
                        EventBus.getDefault().post(new TextPair2(AppConstants.FAILED, ""));
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new TextPair2(AppConstants.ERROR, ""));
                }

            }

        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new TextPair2("mcash_account_validation_timeout", ""));
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new TextPair2(AppConstants.ERROR, ""));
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
