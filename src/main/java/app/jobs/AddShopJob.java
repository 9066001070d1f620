/*
 * Submits a new marketplace shop to the server and reports the result on the default EventBus as
 * an AddShopResult. The constructor captures the shop details, and onRun() turns them into an
 * encrypted JSON body. It posts that body with the stored access token, then decrypts and
 * classifies the reply. An invalid-token reply triggers refreshAuthToken() and one re-entry of
 * onRun() on the same instance, with attemptCount limiting this to one refresh. Past the sequence
 * check, every other path ends in one posted event, and no Exception leaves onRun().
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
import app.events.AddShopResult;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class AddShopJob extends BaseJob {

    private static final String TAG = "AddShopJob";
    /**
     * Static and never decremented, so a job built earlier stays skipped forever once a newer
     * AddShopJob exists, even if the newer one has already finished.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = AddShopJob.instanceCounter.incrementAndGet();
    private final String name;
    private final String description;

    private final String address;
    private final String phoneNumber;

    private final String email;
    private final String nic;
    private final String selfieNic;
    private final String openingHours;
    private int cityId;
    private final String imageName;
    private final String deliveryFee;

    private int attemptCount;

    /**
     * The parameter order puts selfieNic before nic, unlike the field declarations, and callers
     * must pass them in this order.
     */
    public AddShopJob(String name, String description, String address, String phoneNumber, String email, String selfieNic, String nic, String openingHours, int cityId, String imageName, String deliveryFee) {
        super();
        this.name = name;
        this.description = description;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.selfieNic = selfieNic;
        this.nic = nic;
        this.openingHours = openingHours;
        this.cityId = cityId;
        this.imageName = imageName;
        this.deliveryFee = deliveryFee;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind runs
        if (AddShopJob.instanceCounter.get() != 0 && sequence != AddShopJob.instanceCounter.get()) return;

        // Counts runs of onRun() on this instance, so the invalid-token branch retries at most once.
        this.attemptCount ++;

        try {

            // Connecting, writing and reading each get a 120-second timeout.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .build();
            SharedPreferences preferences = this.getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceToken = preferences.getString(AppConstants.DEVICE_ID, "");

            final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

            final String url = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_ADD_NEW_SHOP;


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", name);
            jsonObject.put("description", description);
            jsonObject.put("address", address);
            // Spaces are stripped from the phone number, for example "12 345 678" becomes
            // "12345678"; a null phoneNumber throws here and ends in the outer catch as ERROR.
            jsonObject.put("phoneNumber", phoneNumber.replace(" ",""));
            jsonObject.put("email", email);
            jsonObject.put("nic", nic);
            jsonObject.put("selfieNic", selfieNic);
            jsonObject.put("openingHours", openingHours);
            jsonObject.put("cityId", cityId);
            // Latitude and longitude are always sent as the string "0".
            jsonObject.put("latitude", "0");
            jsonObject.put("longitude", "0");
            jsonObject.put("imageName", imageName);
            jsonObject.put("deliveryFee", deliveryFee);

            // The JSON is encrypted and sent as a text/plain body.
            RequestBody requestBody = RequestBody.create(TEXT, CryptoUtils.encrypt(jsonObject.toString()));

            final Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(url).build();

            String response = httpClient.newCall(httpRequest).execute().body().string();

            response = CryptoUtils.decrypt(response);

            // A null or empty decrypted reply posts ERROR.
            if (response != null && !response.equalsIgnoreCase("")) {

                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject responseJson = new JSONObject(response);


                        // Branch order matters: success first, then message, then an invalid-token
                        // error, then data, and a reply is handled only by the first branch it
                        // matches.
                        if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String responseBody = "";
                            // When the success reply lacks these keys, responseBody and
                            // responseCode keep the defaults of an empty string and 0.
                            int responseCode = 0;

                            if (responseJson.has("responseBody")) {

                                responseBody = responseJson.getString("responseBody");

                            }

                            if (responseJson.has("responseCode")) {

                                responseCode = responseJson.getInt("responseCode");

                            }

                            EventBus.getDefault().post(new AddShopResult(AppConstants.SUCCESS, responseBody, responseCode, ""));

                        }
                        else if (responseJson.has("message") && responseJson.getString("message") != null) {

                            // Any reply with a message key lands here, including one that also
                            // carries an invalid-token error, so that reply posts ERROR with the
                            // message and the token is not refreshed.
                            int respCode = 0;
                            if (responseJson.has("responseCode")) {

                                respCode = responseJson.getInt("responseCode");

                            }

                            EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, responseJson.getString("message"), respCode, ""));

                        }
                        else if (responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // On the first entry attemptCount is 1, so a refresh is tried; the
                            // nested onRun() raises it to 2, and if the token is rejected again it
                            // posts ERROR instead of refreshing a second time.
                            if(attemptCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The nested call repeats the whole request and posts its own
                                    // event, so returning here keeps this run from posting a
                                    // second one. If a newer AddShopJob was built in between, the
                                    // nested call stops at the sequence check and nothing is
                                    // posted.
                                    onRun();
                                    return;
                                }
                                else {
                                    // A null or unsuccessful refresh is reported with status
                                    // INVALID_TOKEN rather than ERROR.
                                    EventBus.getDefault().post(new AddShopResult(AppConstants.INVALID_TOKEN, null, 0, ""));
                                }
                            }
                            else {
                                EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null, 0, ""));
                            }

                        }
                        else if (responseJson.has("data") && !responseJson.isNull("data")) {

                            // A data value posts FAILED, a status separate from the ERROR used for
                            // transport and parse problems.
                            EventBus.getDefault().post(new AddShopResult(AppConstants.FAILED, responseJson.getString("data"), 0, ""));

                        }
                        else {

                            EventBus.getDefault().post(new AddShopResult(AppConstants.FAILED, null, 0, ""));

                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                        EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null, 0, ""));

                    }


                }
                else {

                    // A busy-server marker in the reply posts ERROR without parsing.
                    EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null, 0, ""));

                }
            }
            else {
                EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null, 0, ""));
            }

        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A timeout is reported with its own status string rather than ERROR; this handler
            // must precede the general one because SocketTimeoutException is a subclass of
            // Exception.
            EventBus.getDefault().post(new AddShopResult("mcash_account_validation_timeout", null, 0, ""));
        }
        catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new AddShopResult(AppConstants.ERROR, null, 0, ""));
        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun() catches every Exception itself, so only throwables that are not Exceptions reach
        // this method.
        return null;
    }


}
