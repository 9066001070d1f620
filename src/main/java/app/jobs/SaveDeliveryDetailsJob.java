/*
 * Saves a delivery name, address and contact number on the server and reports the outcome on the
 * default EventBus as a DeliveryResponse. onRun encrypts a JSON body, posts it with the stored
 * access token, then decrypts the reply and picks a status from the reply's fields in a fixed
 * order. If the server rejects the token, onRun calls refreshAuthToken and, on success, calls
 * itself again on the same instance. The per-instance retryCount limits this to one rerun. Each
 * event carries a status, an optional text value, a response code and a message string.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.events.AuthRefreshCompletedEvent;
import app.events.DeliveryResponse;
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

public class SaveDeliveryDetailsJob extends BaseJob {

    private static final String TAG = "SaveDeliveryDetailsJob";
    private final String name;
    private final String address;
    private final String contactNumber;
    private final boolean makeDefault;

    /**
     * Starts at 0 and is never reset, so the one-refresh limit covers the whole life of this
     * instance.
     */
    private int retryCount = 0;

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet(); // only the latest instance runs

    public SaveDeliveryDetailsJob(String name, String address, String contactNumber, boolean makeDefault) {
        super();
        this.name = name;
        this.address = address;
        this.contactNumber = contactNumber;
        this.makeDefault = makeDefault;
    }


    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // This check also runs on the recursive rerun. If a newer instance was created during the
        // token refresh, the rerun stops here and posts nothing.
        if (instanceCounter.get() != 0 && sequence != instanceCounter.get())
            return;
        // This counter is shared with the recursive onRun() call below, which bounds the token-refresh
        // retry to one attempt.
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
            String url = BASE_URL + POST_MARKETPLACE_DELIVERY_DETAILS;
            MediaType mediaType = MediaType.parse(jsonType);
            JSONObject params = new JSONObject();
            params.put("name", name);
            params.put("address", address);
            // Spaces are stripped from the number, so "12 34 56" is sent as "123456". A null
            // contactNumber throws here and ends as ERROR in the outer catch.
            params.put("contactNumber", contactNumber.replace(" ",""));
            // This is sent as a JSON boolean, not a string.
            params.put("makeDefault", makeDefault);

            // The body is the encrypted JSON text, which is why the media type is text/plain.
            final RequestBody body = RequestBody.create(mediaType, encrypt(params.toString()));

            // The token is read from preferences each time a request is built, so a rerun after a
            // refresh reads ACCESS_TOKEN again.
            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            String result = client.newCall(request).execute().body().string();
            result = decrypt(result);
            // An empty decrypted reply is treated the same as a null one and posts ERROR.
            if (result == null || result.equalsIgnoreCase("")) {
                EventBus.getDefault().post(new DeliveryResponse(ERROR, null, 0, ""));
                return;
            }

            if (result != null && result.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new DeliveryResponse(ERROR, null, 0, ""));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);
                // Branches are tested in order, so a SUCCESS status (compared case-insensitively)
                // wins even when message or error fields are also present.
                if (jsonObject.has("status") && jsonObject.getString("status").
                        equalsIgnoreCase(SUCCESS)) {
                    String mcashSession;
                    String message = "";
                    int responseCode = 0;
                    // responseBody is optional: the event gets "" when it is absent, and the
                    // message is always "" on success.
                    if (jsonObject.has("responseBody"))
                        mcashSession = jsonObject.getString("responseBody");
                    else
                        mcashSession = "";

                    // A missing responseCode leaves 0. A non-numeric one makes getInt throw, and
                    // the inner catch turns that into ERROR.
                    if (jsonObject.has("responseCode"))
                        responseCode = jsonObject.getInt("responseCode");

                    EventBus.getDefault().post(new DeliveryResponse(SUCCESS, mcashSession, 
                            responseCode, message));
                } else if (jsonObject.has("message") && jsonObject.getString("message") != null) {
                    int code = 0;

                    if (jsonObject.has("responseCode"))
                        code = jsonObject.getInt("responseCode");

                    // The server's message text becomes the second field of an ERROR event, along
                    // with the response code or 0.
                    EventBus.getDefault().post(new DeliveryResponse(ERROR, jsonObject.getString("message"),
                            code, ""));
                } else if (jsonObject.has("error") && jsonObject.getString("error").
                        equalsIgnoreCase(INVALID_TOKEN)) {
                    // The first run may refresh the token and call onRun() once more. The second run
                    // reports ERROR instead of refreshing again.
                    if (retryCount < 2) {
                        // The refresh result is used directly, so the rerun starts only after
                        // refreshAuthToken returns. A null result or a non-SUCCESS status posts
                        // INVALID_TOKEN.
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS))
                            onRun();
                        else
                            EventBus.getDefault().post(new DeliveryResponse(INVALID_TOKEN, null, 0, ""));
                    } else
                        EventBus.getDefault().post(new DeliveryResponse(ERROR, null, 0, ""));

                } else if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                    // isNull excludes JSON null, so {"data":null} falls to the last branch and
                    // posts FAILED with null.
                    EventBus.getDefault().post(new DeliveryResponse(FAILED, jsonObject.getString("data"),
                            0, ""));
                } else
                    EventBus.getDefault().post(new DeliveryResponse(FAILED, null, 0, ""));
            } catch (Exception e) {
                // A malformed reply or a field of the wrong type posts ERROR here.
                e.printStackTrace();
                EventBus.getDefault().post(new DeliveryResponse(ERROR, null, 0, ""));
            }

        } catch (SocketTimeoutException e) {
            // This catch has to stay ahead of the general Exception catch. It gives timeouts their
            // own status string.
            e.printStackTrace();
            EventBus.getDefault().post(new DeliveryResponse("mcash_account_validation_timeout",
                    null, 0, ""));
        } catch (Exception e) {
            // Any other failure, including from encrypt, decrypt, the network call or the token
            // refresh, posts ERROR.
            e.printStackTrace();
            EventBus.getDefault().post(new DeliveryResponse(ERROR, null, 0, ""));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returns null for any throwable. onRun catches Exception itself, so only throwables that
        // escape it arrive here.
        return null;
    }
}
