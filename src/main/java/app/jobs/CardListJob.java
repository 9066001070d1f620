/*
 * Fetches the user's saved payment cards for this device, caches them locally and announces the
 * result on the default EventBus as an ObjectWithLabel of a data object and a status label. onRun
 * sends an authorized GET with the device id as a query parameter, decrypts the whole reply and
 * turns each entry of data.cardTokenPojo into a PaymentCard. It stores the list as Gson JSON in
 * shared preferences before posting SUCCESS. An invalid-token reply triggers one token refresh
 * followed by a recursive onRun, and parse failures post a null label, which subscribers must tell
 * apart from ERROR.
 */
package app.jobs;

import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ObjectWithLabel;
import app.model.PaymentCard;
import com.birbit.android.jobqueue.RetryConstraint;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class CardListJob extends BaseJob {
    private final static String TAG = "CardListJob";
    /**
     * Counts entries into onRun on this instance, including the recursive call after a token
     * refresh; this count limits refresh attempts to one.
     */
    private int retryCount;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Each construction takes the next shared counter value, and onRun proceeds only for the most
     * recently built instance; older ones return without posting anything.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // a newer instance of this job has been created, skip this one
            return;
        }
        retryCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            // Mode 0 is MODE_PRIVATE. The preferences and editor are reassigned at the start of
            // every run, including the nested run after a refresh.
            prefs = (getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, 0));
            prefsEditor = prefs.edit();

            String url = AppConstants.BASE_URL + AppConstants.GET_USER_CARDS
                    + "?deviceUuid=" + CryptoUtils.getDeviceId(getApplicationContext());

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            // This is a blocking call. The whole response body is treated as encrypted text and
            // decrypted on the next line.
            String encryptedResult = client.newCall(request)
                    .execute()
                    .body()
                    .string();
            String result = CryptoUtils.decrypt(encryptedResult);
            Log.d(TAG, "GET_USER_CARDS url: " + url);
            Log.d(TAG, "GET_USER_CARDS encryptedResult: " + encryptedResult);
            // A null decryption result is reported as ERROR without any parsing.
            if (result != null) {
                // A decrypted body containing the unavailable marker anywhere is reported as
                // unavailable without attempting to parse it as JSON.
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jObject = new JSONObject(result);

                        if (jObject.has("status")) {
                            String status = jObject.getString("status");
                            if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                JSONObject data = jObject.getJSONObject("data");
                                JSONArray jarrayCardDetails = data.getJSONArray("cardTokenPojo");

                                List<PaymentCard> cardList = new ArrayList<>();
                                for (int i = 0; i < jarrayCardDetails.length(); i++) {
                                    JSONObject jobject = jarrayCardDetails.getJSONObject(i);
                                    // Only the card id arrives encrypted; the card number and
                                    // integer flags are read as plain values. A missing required
                                    // key throws into the catch below.
                                    String cardId = CryptoUtils.decrypt(jobject.getString("id"));
                                    String cardNumber = jobject.getString("cardNumber");
                                    int defaultStatus = jobject.getInt("defaultStatus");
                                    int cardType = jobject.getInt("cardType");
                                    int tokenType = jobject.getInt("tokenType");

                                    PaymentCard paymentCard = new PaymentCard();
                                    paymentCard.setCardId(cardId);
                                    paymentCard.setCardNumber(cardNumber);
                                    paymentCard.setCardType(cardType);
                                    paymentCard.setTokenType(tokenType);
                                    // Optional keys: verification status defaults to 0 when
                                    // absent, while prefix and payment source stay unset when
                                    // missing.
                                    int icverification=jobject.has("icVerificationStatus") ? jobject.getInt("icVerificationStatus"):0;
                                    paymentCard.setNicVerificationStatus(icverification);
                                    if(jobject.has("version")){
                                        paymentCard.setPrefix(jobject.getString("version"));
                                    }
                                    if(jobject.has("paymentSource")){
                                        paymentCard.setPaymentSource(jobject.getString("paymentSource"));
                                    }
                                    // Only a defaultStatus of exactly 1 marks the card as default;
                                    // 0, 2 or any other value does not.
                                    paymentCard.setDefault(defaultStatus == 1);
                                    cardList.add(paymentCard);
                                }
                                // An empty list removes the cached key entirely instead of storing
                                // an empty JSON array, so readers find the key absent rather than
                                // seeing [].
                                if (cardList.size() > 0) {
                                    Gson gson = new Gson();
                                    String cardListString = gson.toJson(cardList);
                                    prefsEditor.putString(AppConstants.USER_CARD_DETAILS, cardListString);
                                } else {
                                    prefsEditor.remove(AppConstants.USER_CARD_DETAILS);
                                }
                                // commit writes synchronously, so the cache is already updated
                                // when subscribers receive the SUCCESS event below.
                                prefsEditor.commit();
                                // The raw data object is posted, not the parsed list; subscribers
                                // that want PaymentCard objects read them from the cached
                                // preference.
                                EventBus.getDefault().post(new ObjectWithLabel(data, AppConstants.SUCCESS));
                            } else {
                                EventBus.getDefault().post(new ObjectWithLabel(null, AppConstants.ERROR));
                            }
                        } else if (jObject.has("error")
                                && jObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Trace: the first run has retryCount 1, so a refresh is tried. The
                            // nested onRun raises it to 2, and a second invalid-token reply then
                            // fails 2 < 2 and posts ERROR, so each job makes at most one refresh.
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null
                                        && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The nested run repeats the instance check, rebuilds the
                                    // request with ACCESS_TOKEN re-read from preferences and posts
                                    // its own events; this outer call posts nothing further.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new ObjectWithLabel(null, AppConstants.INVALID_TOKEN));
                                }
                            } else {
                                EventBus.getDefault().post(new ObjectWithLabel(null, AppConstants.ERROR));
                            }

                        } else {
                            EventBus.getDefault().post(new ObjectWithLabel(null, AppConstants.ERROR));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A null label marks a parse or lookup failure, distinct from the ERROR
                        // label used for well-formed unsuccessful replies.
                        EventBus.getDefault().post(new ObjectWithLabel(null, null));
                    }


                } else {
                    EventBus.getDefault().post(new ObjectWithLabel(null, AppConstants.TEMPORARILY_UNAVAILABLE));
                }
            } else {
                EventBus.getDefault().post(new ObjectWithLabel(null, AppConstants.ERROR));
            }
        } catch (Exception e) {
            // Transport failures, including timeouts, get the same null label and no stack trace
            // is printed.
            EventBus.getDefault().post(new ObjectWithLabel(null, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so only non-Exception throwables can reach this
        // hook.
        return null;
    }
}
