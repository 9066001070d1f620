/*
 * Asks the server to delete a user's account and reports the outcome on the default EventBus. The
 * constructor's variant picks the event type: TextPairK when it is 1, and TextHolder3 for any
 * other value. onRun builds a JSON body from the account and user ids, encrypts it, posts it with
 * the stored access token, decrypts the reply and maps its status to a status/text event. A static
 * counter shared by all instances lets only the newest job send the request, while older jobs post
 * an ERROR event instead. Exceptions inside onRun are reported as events rather than rethrown.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TextHolder3;
import app.events.TextPairK;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class DeleteAccountJob extends BaseJob {
    private static final String TAG = "DeleteAccountJob";
    private static final AtomicInteger jobSequence = new AtomicInteger(0);
    private final String accountId;
    private final String userId;
    /**
     * 1 selects TextPairK events and every other value selects TextHolder3; each post in onRun
     * repeats this same choice.
     */
    private final int variant;
    /**
     * Set once per construction from the shared counter, so the last job built holds the highest
     * id.
     */
    private final int jobId = jobSequence.incrementAndGet();
    private int runCount;

    public DeleteAccountJob(String accountId, int variant, String userId) {
        this.accountId = accountId;
        this.userId = userId;
        this.variant = variant;

    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (jobSequence.get() != 0 && jobId != jobSequence.get()){
            // Unlike the other jobs here, a superseded delete still notifies its subscriber, with
            // an ERROR event and empty text.
            EventBus.getDefault().post(variant == 1 ? new TextPairK(AppConstants.ERROR, "") : new TextHolder3(AppConstants.ERROR, ""));
            return;
        }
        runCount++;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_JUST_PAY_DELETE_ACCOUNT;
            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            JSONObject jsonRequest = new JSONObject();
            // The ids go into the JSON unencrypted; only the full JSON text is encrypted below.
            jsonRequest.put("jp_account_id", accountId);
            jsonRequest.put("jp_user_id", userId);

            RequestBody body = RequestBody.create(MEDIA_TYPE,
                    CryptoUtils.encrypt(jsonRequest.toString()));

            Request request;

            request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // A null result from decrypt, or a reply containing the temporarily-unavailable
            // marker, ends the run with an ERROR event before any JSON parsing.
            String responseBody = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());
            if (responseBody == null) {
                EventBus.getDefault().post(variant == 1 ? new TextPairK(AppConstants.ERROR, "") : new TextHolder3(AppConstants.ERROR, ""));
                return;
            }
            if (responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(variant == 1 ? new TextPairK(AppConstants.ERROR, "") : new TextHolder3(AppConstants.ERROR, ""));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                if (jsonObject.has("status")) {
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // Success carries null text rather than an empty string, so subscribers
                        // reading the second field must handle null.
                        if (variant == 1)
                            EventBus.getDefault().post(new TextPairK(status, null));
                        else EventBus.getDefault().post(new TextHolder3(status, null));
                    } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {
                        // An error status forwards the server's data text when it is present;
                        // without it, the event falls back to FAILURE with empty text.
                        if (jsonObject.has("data") && jsonObject.getString("data") != null)
                            EventBus.getDefault().post(variant == 1 ? new TextPairK(status, jsonObject.getString("data")) : new TextHolder3(status, jsonObject.getString("data")));
                        else {
                            EventBus.getDefault().post(variant == 1 ? new TextPairK(AppConstants.FAILURE, "") : new TextHolder3(AppConstants.FAILURE, ""));
                        }
                    } else EventBus.getDefault().post(variant == 1 ? new TextPairK(AppConstants.FAILURE, "") : new TextHolder3(AppConstants.FAILURE, ""));
                } else if (jsonObject.getString("status").equalsIgnoreCase(AppConstants.FAILURE))
                    EventBus.getDefault().post(variant == 1 ? new TextPairK(AppConstants.FAILURE, "") : new TextHolder3(AppConstants.FAILURE, ""));
                else if (jsonObject.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS))
                    EventBus.getDefault().post(variant == 1 ? new TextPairK(AppConstants.INSUFFICIENT_FUNDS, "") : new TextHolder3(AppConstants.INSUFFICIENT_FUNDS, ""));
                else{
                    EventBus.getDefault().post(variant == 1 ? new TextPairK(AppConstants.ERROR, "") : new TextHolder3(AppConstants.ERROR, ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Malformed JSON or a failing field read ends as ERROR with empty text, in the
                // event type chosen by variant.
                EventBus.getDefault().post(variant == 1 ? new TextPairK(AppConstants.ERROR, "") : new TextHolder3(AppConstants.ERROR, ""));
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts during connect, write or read get a separate label from other failures,
            // still in the event type chosen by variant.
            EventBus.getDefault().post(variant == 1 ? new TextPairK("mcash_account_validation_timeout", "") : new TextHolder3("mcash_account_validation_timeout", ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(variant == 1 ? new TextPairK(AppConstants.ERROR, "") : new TextHolder3(AppConstants.ERROR, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself and posts an event, so only non-Exception
        // throwables can reach this hook.
        return null;
    }
}
