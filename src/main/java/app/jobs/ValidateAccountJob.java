/*
 * Posts a pair of account identifiers to the server and reports the answer on the default EventBus
 * as an AccountResponse. onRun encrypts a JSON body, sends it with the stored access token, then
 * decrypts the reply and maps its fields to a status, an optional text value, a response code and
 * a message. When the reply reports INVALID_TOKEN, onRun calls refreshAuthToken and, on success,
 * calls itself once more on the same instance. Timeouts post a distinct status string, and other
 * failures post ERROR.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.events.AccountResponse;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;
import static app.config.CryptoUtils.decrypt;
import static app.config.CryptoUtils.encrypt;

public class ValidateAccountJob extends BaseJob {

    private static final String TAG = "ValidateAccountJob";
    /**
     * Sent under the JSON key "id".
     */
    private final String accountId;
    /**
     * Sent under the JSON key "accountId".
     */
    private final String accountIdSecondary;
    private int retryCount = 0;

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Each new instance takes the next counter value, so creating a later job makes every earlier
     * instance return at once from onRun().
     */
    private final int sequence = instanceCounter.incrementAndGet(); // only the latest instance runs

    public ValidateAccountJob(String accountId, String accountIdSecondary) {
        super();
        this.accountId = accountId;
        this.accountIdSecondary = accountIdSecondary;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // The recursive rerun repeats this check, so a newer instance created during the token
        // refresh silently ends the rerun.
        if (instanceCounter.get() != 0 && sequence != instanceCounter.get())
            return;
        // This counter is per instance, and the recursive onRun() call below reuses it. The first run
        // sees 1 and the retry sees 2.
        retryCount++;
        try {
            // A client is built per run, with 120-second connect, write and read timeouts.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            final SharedPreferences prefs = getApplicationContext()
                    .getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String uniqueID = prefs.getString(DEVICE_ID, "");

            final String jsonType = "text/plain; charset=utf-8";
            String url = BASE_URL + POST_CLASSIFIEDS_PURCHASE_BULK_POSTING_PACKAGE_JUSTPAY;
            MediaType mediaType = MediaType.parse(jsonType);
            JSONObject params = new JSONObject();
            // The keys differ from the field names. The pair ("A1", "B2") is sent as
            // {"id":"A1","accountId":"B2"} before encryption.
            params.put("id", accountId);
            params.put("accountId", accountIdSecondary);
            // The body is the encrypted JSON text, which is why the media type is text/plain.
            final RequestBody body = RequestBody.create(mediaType, encrypt(params.toString()));

            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // The body is read whatever the HTTP status code, then decrypted, so every check below
            // works on plain text.
            String result = client.newCall(request).execute().body().string();
            result = decrypt(result);
            // A null or empty decrypted reply posts ERROR.
            if (result == null || result.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new AccountResponse(ERROR, null, 0, ""));
                return;
            }

            // A reply containing the TEMPORARILY_UNAVAILABLE marker anywhere posts ERROR.
            if (result != null && result.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new AccountResponse(ERROR, null, 0, ""));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);
                // The order of the branches matters. A SUCCESS status (matched case-insensitively)
                // is handled before message, error or data fields are looked at.
                if (jsonObject.has("status") && jsonObject.getString("status").
                        equalsIgnoreCase(SUCCESS)) {
                    String mcashSession;
                    String message = "";
                    int responseCode = 0;
                    // The event gets "" when responseBody is absent, and the message is always ""
                    // on success.
                    if (jsonObject.has("responseBody"))
                        mcashSession = jsonObject.getString("responseBody");
                    else
                        mcashSession = "";

                    // A missing responseCode leaves 0. A non-numeric value throws, and the inner
                    // catch turns that into ERROR.
                    if (jsonObject.has("responseCode"))
                        responseCode = jsonObject.getInt("responseCode");

                    EventBus.getDefault().post(new AccountResponse(SUCCESS, mcashSession, responseCode, message));
                } else if (jsonObject.has("message") && jsonObject.getString("message") != null) {
                    int code = 0;

                    if (jsonObject.has("responseCode"))
                        code = jsonObject.getInt("responseCode");

                    // The server's message text is passed as the second field of an ERROR event.
                    EventBus.getDefault().post(new AccountResponse(ERROR, jsonObject.getString("message"), code, ""));
                } else if (jsonObject.has("error") && jsonObject.getString("error").
                        equalsIgnoreCase(INVALID_TOKEN)) {
                    // Allows at most one token refresh per instance. Run 1 may refresh and call
                    // onRun() again. Run 2 reports ERROR if the token is still rejected.
                    if (retryCount < 2) {
                        // The rerun happens only after refreshAuthToken returns a non-null result
                        // with SUCCESS status. Anything else posts INVALID_TOKEN.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS))
                            onRun();
                        else
                            EventBus.getDefault().post(new AccountResponse(INVALID_TOKEN, null, 0, ""));
                    } else
                        EventBus.getDefault().post(new AccountResponse(ERROR, null, 0, ""));

                }
                else if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                    // A JSON null data value is excluded by isNull and ends in the
                    // FAILED-with-null branch below.
                    EventBus.getDefault().post(new AccountResponse(FAILED, jsonObject.getString("data"), 0, ""));
                }

                else
                    EventBus.getDefault().post(new AccountResponse(FAILED, null, 0, ""));
            } catch (Exception e) {
                // A reply that is not a JSON object, or has a field of the wrong type, posts
                // ERROR.
                e.printStackTrace();
                EventBus.getDefault().post(new AccountResponse(ERROR, null, 0, ""));
            }

        } catch (SocketTimeoutException e) {
            // This catch has to precede the general Exception catch.
            e.printStackTrace();
            EventBus.getDefault().post(new AccountResponse("mcash_account_validation_timeout", null, 0, ""));
        }

        catch (Exception e){
            // Any other failure, including encrypt, decrypt, the network call or the token
            // refresh, posts ERROR.
            e.printStackTrace();
            EventBus.getDefault().post(new AccountResponse(ERROR, null, 0, ""));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returns null for any throwable that escapes onRun's own handlers.
        return null;
    }
}
