/*
 * Fetches the user's foreign payment cards, caches them in shared preferences and reports the
 * outcome as a JsonText event on the default EventBus. onRun sends a GET with the saved access
 * token, decrypts the body with CryptoUtils and parses it as JSON. On a success status it converts
 * the "data" object to PaymentCard objects through CryptoUtils.parsePaymentCards. A non-empty list
 * is stored as Gson JSON under USER_FOREIGN_CARD_DETAILS, and the event carries the raw data
 * object first and the status second. An invalid-token error leads to one token refresh and a
 * rerun. Other outcomes post a null payload with a status constant, or null for both fields on an
 * exception.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonText;
import app.model.PaymentCard;

/**
 * Class to get user foreign cards
 **/

public class ForeignCardsJob extends BaseJob {

    /**
     * TAG labels the debug lines that log the URL and whether a response was decoded.
     */
    private static final String TAG = "ForeignCardsJob";
    /**
     * Shared by all instances and bumped by each construction; onRun compares it with instanceId
     * so that only the newest job proceeds.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Reassigned on every run, so the rerun after a token refresh uses a fresh preferences handle
     * and editor.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Counts onRun calls on this instance, the rerun included; a refresh is only tried while it is
     * below 2.
     */
    private int retryCount;

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created instance does the work
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            return;
        }
        retryCount++;
        try {
            okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url = AppConstants.BASE_URL + AppConstants.GET_USER_FOREIGN_CARDS;

            prefs = getApplicationContext()
                    .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);

            editor = prefs.edit();

            Log.d(TAG, "GET_USER_FOREIGN_CARDS url: " + url);

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs
                            .getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url).build();
            String response = CryptoUtils.decrypt(httpClient.newCall(request).execute().body().string());
            // Only whether a body was decoded is logged, never its content.
            Log.d(TAG, "GET_USER_FOREIGN_CARDS result received: " + (response != null));
            if (response != null) {
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The cached cards are removed as soon as the body parses as JSON, before
                        // the status is read. Error and invalid-token replies therefore also leave
                        // no cached cards. commit writes synchronously.
                        editor.remove(AppConstants.USER_FOREIGN_CARD_DETAILS);
                        editor.commit();
                        // Any reply with a status field is settled in this branch, so the error
                        // field below is only consulted when status is absent.
                        if (jsonObject.has("status")) {
                            String status = jsonObject.getString("status");
                            if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                JSONObject dataJson = jsonObject.getJSONObject("data");
                                List<PaymentCard> paymentCards = CryptoUtils.parsePaymentCards(dataJson);
                                // An empty list removes the key instead of storing an empty JSON
                                // array, so readers find no cached value.
                                if (paymentCards.size() > 0) {
                                    Gson gson = new Gson();
                                    String json = gson.toJson(paymentCards);
                                    editor.putString(AppConstants.USER_FOREIGN_CARD_DETAILS, json);
                                } else {
                                    editor.remove(AppConstants.USER_FOREIGN_CARD_DETAILS);
                                }
                                editor.commit();
                                // Unlike the failure branches, the payload here is the raw data
                                // object, not the parsed list.
                                org.greenrobot.eventbus.EventBus.getDefault().post(new JsonText(dataJson, AppConstants.SUCCESS));
                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new JsonText(null, AppConstants.ERROR));
                            }
                        } else if (jsonObject.has("error") && jsonObject.getString("error")
                                .equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // On the first pass retryCount is 1, so one refresh and rerun are
                            // tried. The rerun sees 2, so a second rejection posts ERROR.
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus()
                                        .equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun posts its own event; this pass posts nothing
                                    // further.
                                    onRun();
                                } else {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new JsonText(null, AppConstants.INVALID_TOKEN));
                                }
                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new JsonText(null, AppConstants.ERROR));
                            }
                        } else {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new JsonText(null, AppConstants.ERROR));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Both fields are null here, which marks a processing failure apart from
                        // the ERROR status used elsewhere.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new JsonText(null, null));
                    }
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new JsonText(null, AppConstants.ERROR));
                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new JsonText(null, AppConstants.TEMPORARILY_UNAVAILABLE));
            }
        } catch (Exception e) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new JsonText(null, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
            int maxRunCount) {
        // onRun catches each Exception itself, so only throwables that are not Exceptions can
        // arrive here.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

}
