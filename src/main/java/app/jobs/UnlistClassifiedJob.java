/*
 * Asks the server to unlist one classified by posting an encrypted empty JSON object to a URL
 * built from the id, then decrypts the reply and publishes a TextPairA event on the default
 * EventBus. Outcomes are SUCCESS with empty text, FAILED with the reply's data text or null,
 * ERROR, or a separate timeout status. It has no token-refresh path, so an invalid-token reply is
 * reported like any other failure reply. As in the other jobs, a static counter lets only the
 * newest instance do any work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TextPairA;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class UnlistClassifiedJob extends BaseJob {
    private static final String TAG = "UnlistClassifiedJob";
    private int retryCount;
    private final long classifiedId;
    private final int instanceId;
    /**
     * Shared by all instances; each constructor takes the next value, and only the job holding the
     * latest one passes the check at the start of onRun.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public UnlistClassifiedJob(long classifiedId) {
        this.instanceId = instanceCounter.incrementAndGet();
        this.classifiedId = classifiedId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (instanceCounter.get() != 0 && this.instanceId != instanceCounter.get()) return;
        retryCount++;

        try {
            okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder().connectTimeout(120L, TimeUnit.SECONDS).writeTimeout(120L, TimeUnit.SECONDS).readTimeout(120L, TimeUnit.SECONDS).build();
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.GET_CLASSIFIEDS_UNLIST;
            // Every {id} placeholder in the path constant is replaced by the id, so id 7 turns
            // {id} into 7; a constant without the placeholder is sent unchanged, with no id at
            // all.
            url = url.replace("{id}", classifiedId + "");

            // The request body is an encrypted empty JSON object
            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, CryptoUtils.encrypt(new JSONObject().toString()));

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body).url(url).build();

            // Blocking call; the encrypted reply is read whole before it is decrypted.
            String result = httpClient.newCall(request).execute().body().string();

            result = CryptoUtils.decrypt(result);

            // A null or empty decrypted reply is treated as ERROR before any parse is tried.
            if (result == null || result.equalsIgnoreCase("")) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new TextPairA(AppConstants.ERROR, null));
            } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                // The unavailable marker also posts ERROR here, not a status of its own.
                org.greenrobot.eventbus.EventBus.getDefault().post(new TextPairA(AppConstants.ERROR, null));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("status") && (jsonObject.getString("status")).equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // SUCCESS carries an empty string, not null, as its text.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new TextPairA(AppConstants.SUCCESS, ""));
                    } else if (jsonObject.has("data") && (!jsonObject.isNull("data"))) {
                        // A non-success reply with data passes the data text on as the failure
                        // reason.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new TextPairA(AppConstants.FAILED, jsonObject.getString("data")));

                    } else {
                        // A non-success reply without data, such as an invalid-token reply, posts
                        // FAILED with null text.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new TextPairA(AppConstants.FAILED, null));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new TextPairA(AppConstants.ERROR, null));
                }
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A request timeout gets a distinct status text so a listener can tell it from other
            // errors; this catch must come before the Exception catch.
            org.greenrobot.eventbus.EventBus.getDefault().post(new TextPairA("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure, such as encryption, the request or a null body, posts ERROR with
            // null text.
            org.greenrobot.eventbus.EventBus.getDefault().post(new TextPairA(AppConstants.ERROR, null));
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
