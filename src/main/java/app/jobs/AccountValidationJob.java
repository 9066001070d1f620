/*
 * Checks one account id with the server in a background job and reports the outcome on the default
 * EventBus as a TokenPair. onRun encrypts the id into a JSON body, POSTs it with the stored access
 * token, then decrypts the reply and maps it to a status and a message. Each outcome after the
 * instance guard, including timeouts and parse errors, ends in a posted TokenPair instead of a
 * thrown exception.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TokenPair;
import app.model.ApiError;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class AccountValidationJob extends BaseJob {
    private static final String TAG = "AccountValidationJob";
    /**
     * Shared by every instance of this class; each construction takes the next value as its
     * instanceId, so three jobs created in a row get ids 1, 2 and 3.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    private final int accountId;

    private int attempts;

    /**
     * The account id is sent as its decimal text, so 42 goes out as "42" before encryption.
     */
    public AccountValidationJob(final int accountId) {
        this.accountId = accountId;
    }


    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable throwable,
                                                     final int runCount,
                                                     final int maxRunCount) {

        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance does any work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }

        attempts++;
        final OkHttpClient httpClient;
        try {
            httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

            final SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefs.getString(AppConstants.DEVICE_ID, "");

            // The body is the encrypted text, not raw JSON, so it is sent as UTF-8 plain text.
            final MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            final String url = AppConstants.BASE_URL + AppConstants.POST_EZCASH_PAYMENT_CHECK;
            final JSONObject jsonObject = new JSONObject();
            // The id is encrypted on its own, and the JSON holding it is encrypted again as a
            // whole when the body is built below.
            jsonObject.put("id", CryptoUtils.encrypt(accountId + ""));

            final RequestBody request = RequestBody.create(JSON, CryptoUtils.encrypt(jsonObject.toString()));

            // If no token is stored, the header is sent with an empty value.
            final Request apiRequest = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                 .post(request).url(url).build();

            // execute blocks this job's thread, for up to 60 seconds each to connect, write and
            // read.
            final Response response = httpClient.newCall(apiRequest).execute();
            final String serverRes = CryptoUtils.decrypt(response.body().string());

            // A null decrypt result or the unavailable marker both post ERROR with no message, so
            // subscribers cannot tell them apart.
            if (serverRes == null) {
                EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
                return;
            } else if (serverRes.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
                return;
            }

            try {
                JSONObject json = new JSONObject(serverRes);
                if (json.has("status")) {
                    final String status = json.getString("status");
                    final JSONObject dataJson = json.getJSONObject("data");
                    final String code = dataJson.getString("code");
                    final String message = dataJson.getString("message");
                    // getBoolean throws when the field is missing or not a boolean, so such a
                    // reply falls to the catch below and posts ERROR.
                    dataJson.getBoolean("shouldSaveContact");

                    final ApiError apiError = new ApiError();
                    apiError.setCode(code);
                    apiError.setMessage(message);

                    // The status is passed on as received, whether or not it means success,
                    // together with the server's message.
                    EventBus.getDefault().post(new TokenPair(status, message));


                } else {
                    // A reply without a status is treated as an error, but the server's message is
                    // still passed on.
                    final JSONObject dataJson = json.getJSONObject("data");
                    final String code = dataJson.getString("code");
                    final String message = dataJson.getString("message");

                    final ApiError apiError = new ApiError();
                    apiError.setCode(code);
                    apiError.setMessage(message);

                    EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, message));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Covers malformed JSON and missing data, code or message fields.
                EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
            }
        } catch (SocketTimeoutException timeoutError) {
            // Any of the three 60-second limits lands here with its own status string; this catch
            // must stay before the general one, because Java rejects a catch for a subclass after
            // its superclass.
            timeoutError.printStackTrace();
            EventBus.getDefault().post(new TokenPair("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new TokenPair(AppConstants.ERROR, null));
        }


    }


}
